/*
 * Builds, merges and serializes favorites bundles so that a backup can move between portals. A
 * portal is identified by a SHA-256 of its normalized URL and MAC, and portal-scoped keys start
 * with an 8-hex id followed by '|'. On import, fromJson parses and scrubs the items. Then remap
 * translates old ids to current ones through idMapping and fixKey, and updateFps re-stamps the
 * fingerprints. merge unions two bundles, and toJson scrubs the items again before writing.
 */
package com.md.iptv

import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

/**
 * Portable favorites: portal fingerprints + bundle (de)serialization.
 * Fingerprints are one-way hashes, never a credential, so a backup can be restored
 * onto a *different* portal by mapping old portal ids -> new portal ids via the
 * stored portal fingerprints.
 */
object Favs {
    /** Known favorite scopes. */
    val scopes = listOf("live", "vod", "fav")

    /**
     * Exactly eight hex digits, which is the length stableId produces.
     */
    private val ID_RE = Regex("^[0-9a-fA-F]{8}$")
    /**
     * Six hex pairs separated by ':' or '-', found anywhere in the text, in either case.
     */
    private val MAC_RE = Regex("(?i)([0-9a-f]{2}[:-]){5}[0-9a-f]{2}")
    /**
     * Captures the host of a URL, stopping at a path, port, query, fragment or whitespace.
     */
    private val URL_RE = Regex("(?i)https?://([^/:?#\\s]+)")

    // ---- fingerprinting ----
    fun normalize(url: String, mac: String): String =
        "${url.trim().lowercase().trimEnd('/')}|${mac.trim().uppercase()}"

    /**
     * Each byte becomes two lowercase hex characters, so the result is always 64 characters long.
     */
    private fun sha256(s: String): String =
        MessageDigest.getInstance("SHA-256").digest(s.toByteArray())
            .joinToString("") { "%02x".format(it) }

    fun fingerprint(url: String, mac: String): String = sha256(normalize(url, mac))

    /**
     * This is the first 8 hex characters of the fingerprint, so it always satisfies ID_RE.
     */
    fun stableId(url: String, mac: String): String = fingerprint(url, mac).take(8)

    // ---- key/id helpers ----
    fun idOf(key: String): String? {
        // substringBefore returns "" when there is no '|', so such keys yield null. For example,
        // "1a2b3c4d|x" yields "1a2b3c4d".
        val i = key.substringBefore('|', "")
        return if (key.contains('|') && ID_RE.matches(i)) i else null
    }

    /** Defensive scrub: drop anything that looks like a MAC or a real host before any
     *  unstructured value leaves the device — errs toward loss, not leakage. */
    fun safeText(v: String): String {
        // A MAC anywhere in the value blanks the whole value.
        if (MAC_RE.containsMatchIn(v)) return ""
        // Only the first URL is inspected, and loopback hosts pass through.
        URL_RE.find(v)?.let { m ->
            val h = m.groupValues[1].lowercase()
            if (h != "localhost" && h != "127.0.0.1" && h != "0.0.0.0") return ""
        }
        return v
    }

    /**
     * Only logo and url are scrubbed, and all other fields are copied unchanged.
     */
    fun scrub(i: Item): Item = i.copy(logo = safeText(i.logo), url = safeText(i.url))

    // ---- portability mapping (old portal-id -> new portal-id, by fingerprint) ----
    /** old->new map. Matched by identical fp, else the single portal if only one exists now. */
    fun idMapping(ids: Set<String>, oldFps: Map<String, String>, current: Map<String, String>): Map<String, String> {
        // The result holds only ids that move. When several current portals share a fingerprint,
        // the first in current's iteration order wins. When there is exactly one current portal,
        // every unmatched id maps to it, even without a fingerprint. Ids that resolve nowhere are
        // absent, so their keys keep the old id.
        val m = HashMap<String, String>()
        for (idOld in ids) {
            if (current.containsKey(idOld)) continue // same portal, already resolves
            val fp = oldFps[idOld]
            val hit = if (fp != null) current.entries.firstOrNull { it.value == fp }?.key else null
            val idNew = hit ?: if (current.size == 1) current.keys.single() else null
            if (idNew != null) m[idOld] = idNew
        }
        return m
    }

    /**
     * Only the leading id is swapped and the rest is kept. For example, "aaaaaaaa|x" with
     * aaaaaaaa→bbbbbbbb becomes "bbbbbbbb|x".
     */
    private fun fixKey(k: String, map: Map<String, String>): String {
        val id = idOf(k) ?: return k
        val nid = map[id] ?: return k
        return nid + k.substring(id.length)
    }

    fun remapKeys(keys: Set<String>, oldFps: Map<String, String>, current: Map<String, String>): Set<String> {
        val map = idMapping(keys.mapNotNull { idOf(it) }.toSet(), oldFps, current)
        // Two keys that remap to the same string collapse into one in the set.
        return keys.map { fixKey(it, map) }.toSet()
    }

    /** Carry each portal-scoped key's fingerprint forward: refresh it from the live
     *  snapshot for ids that resolve now, else keep the previous (preserved) value. */
    fun updateFps(
        fps: Map<String, String>,
        fav: Set<String>,
        items: List<Item>,
        current: Map<String, String>,
    ): Map<String, String> {
        // Ids come from both fav keys and id-shaped item portalIds. current wins over stored fps,
        // and ids known to neither are dropped. Sorting fixes the map's insertion order.
        val ids = (fav.mapNotNull { idOf(it) }.toSet() + items.map { it.portalId }.filter { ID_RE.matches(it) })
        return ids.sorted().mapNotNull { i -> (current[i] ?: fps[i])?.let { i to it } }.toMap()
    }

    /** Re-map everything onto the current portal and re-stamp fingerprints. */
    fun remap(b: FavBundle, current: Map<String, String>): FavBundle {
        // Item portalIds are included so that items without a matching fav key still move.
        val map = idMapping(
            b.fav.mapNotNull { idOf(it) }.toSet() + b.items.map { it.portalId }.filter { ID_RE.matches(it) },
            b.fps, current,
        )
        val fav = b.fav.map { fixKey(it, map) }.toSet()
        val items = b.items.map {
            it.copy(key = fixKey(it.key, map), portalId = map[it.portalId] ?: it.portalId)
        }.distinctBy { it.key }
        // New ids then receive their fingerprints from current inside updateFps.
        val fps = b.fps.filter { (k, _) -> !map.containsKey(k) } // drop remapped originals
        return b.copy(fav = fav, items = items, fps = updateFps(fps, fav, items, current))
    }

    // ---- merge ----
    private fun mergeLists(a: Map<String, List<String>>, b: Map<String, List<String>>): Map<String, List<String>> =
        (a.keys + b.keys).associateWith { ((a[it] ?: emptyList()) + (b[it] ?: emptyList())).distinct() }

    /**
     * For duplicate item keys, a's item wins. In fps, a's entries override b's because the right
     * operand of + wins. Pin and hide lists concatenate a before b, then drop repeats.
     */
    fun merge(a: FavBundle, b: FavBundle) = FavBundle(
        fav = a.fav + b.fav,
        items = (a.items + b.items).distinctBy { it.key },
        pins = mergeLists(a.pins, b.pins),
        hide = mergeLists(a.hide, b.hide),
        fps = b.fps + a.fps,
    )

    // ---- (de)serialization ----
    fun itemToJson(it: Item): JSONObject = JSONObject()
        .put("k", it.key).put("n", it.name).put("l", it.logo).put("g", it.group)
        .put("u", it.url).put("t", it.kind).put("p", it.portalId).put("e", it.epgId)
        .put("a", it.archiveDays).put("no", it.num).put("d", it.desc).put("y", it.year)
        .put("di", it.director).put("ac", it.actors).put("r", it.rating).put("du", it.dur)
        .put("ad", it.adult)

    /**
     * A missing "k" makes getString throw, which fromJson turns into null. Other absent fields
     * default to "", 0 or false.
     */
    fun itemFromJson(o: JSONObject) = Item(
        key = o.getString("k"), name = o.optString("n"), logo = o.optString("l"),
        group = o.optString("g"), url = o.optString("u"), kind = o.optString("t"),
        portalId = o.optString("p"), epgId = o.optString("e"), archiveDays = o.optInt("a"),
        num = o.optString("no"), desc = o.optString("d"), year = o.optString("y"),
        director = o.optString("di"), actors = o.optString("ac"), rating = o.optString("r"),
        dur = o.optString("du"), adult = o.optBoolean("ad"),
    )

    fun itemsToJson(l: List<Item>) = JSONArray().apply { l.forEach { put(itemToJson(it)) } }
    fun itemsFromJson(a: JSONArray) = (0 until a.length()).map { itemFromJson(a.getJSONObject(it)) }

    /**
     * A null array gives an empty list, so a!! is never reached in that case.
     */
    private fun strings(a: JSONArray?) = (0 until (a?.length() ?: 0)).map { a!!.getString(it) }
    private fun listsToJson(m: Map<String, List<String>>): JSONObject =
        JSONObject().apply { m.forEach { (k, v) -> put(k, JSONArray(v)) } }

    /**
     * A key whose value is not an array yields an empty list through strings(null).
     */
    private fun listsFromJson(o: JSONObject?): Map<String, List<String>> =
        if (o == null) emptyMap() else o.keys().asSequence().associateWith { strings(o.optJSONArray(it)) }

    /**
     * fav is sorted for stable output, and items are scrubbed before writing.
     */
    fun toJson(b: FavBundle): String = JSONObject()
        .put("app", "MDsIPTV-favorites")
        .put("v", 1)
        .put("fav", JSONArray(b.fav.sorted()))
        .put("items", itemsToJson(b.items.map { scrub(it) }))
        .put("pins", listsToJson(b.pins))
        .put("hide", listsToJson(b.hide))
        .put("fps", JSONObject().apply { b.fps.forEach { (k, v) -> put(k, v) } })
        .toString()

    /** Parse + untrusted-input guard (scrub PII, reject malformed); null if not one of ours. */
    fun fromJson(s: String): FavBundle? = runCatching {
        // Malformed JSON throws here, and runCatching maps that to null.
        val o = JSONObject(s)
        // This is a non-local return out of the inline runCatching lambda, so fromJson itself
        // returns null.
        if (o.optString("app") != "MDsIPTV-favorites") return null
        val fpsRaw = o.optJSONObject("fps") // may be absent
        // Items are scrubbed again on read, independently of toJson.
        FavBundle(
            fav = strings(o.optJSONArray("fav")).toSet(),
            items = itemsFromJson(o.optJSONArray("items") ?: JSONArray()).map { scrub(it) },
            pins = listsFromJson(o.optJSONObject("pins")),
            hide = listsFromJson(o.optJSONObject("hide")),
            fps = if (fpsRaw == null) emptyMap()
            else fpsRaw.keys().asSequence().associateWith { fpsRaw.getString(it) },
        )
    }.getOrNull()
}
