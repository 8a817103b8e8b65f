/*
 * Persists favorites in a dedicated preferences file: the favorite key set, item snapshots,
 * per-scope pin and hide lists, and a portal fingerprint map. Every access goes through prefs(),
 * which runs a one-time migration from the older md_iptv file the first time it is used in a
 * process. read builds a FavBundle from JSON strings and falls back to empty values when data is
 * malformed. write turns the bundle back into strings and mirrors the items to ItemCache. sync and
 * saveFavs each read the bundle, recompute fingerprints and write the result back.
 */
package com.md.iptv

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

object FavStore {
    const val FILE = "md_iptv_favs"

    /**
     * Process-wide guard for double-checked locking; the persisted "migrated" boolean is what
     * stops the copy after a restart.
     */
    @Volatile private var migrated = false

    /** Prefs single-store, treated to migrate the old file (idempotent). */
    fun prefs(c: Context): SharedPreferences {
        val p = c.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)
        if (!migrated) synchronized(FavStore) {
            if (!migrated) { migrate(c.applicationContext, p); migrated = true }
        }
        return p
    }

    /** ONE-TIME: copies the Favs/pin/hide keys from the old md_iptv to the new file
     *  and DELETES from the old ONLY after commit and ONLY the moved keys.
     *  Repeat runs see migrated=true and do nothing. */
    private fun migrate(c: Context, p: SharedPreferences) {
        // The stored flag makes a later process skip the copy even though the in-memory flag
        // starts false again.
        if (p.getBoolean("migrated", false)) return
        val old = c.getSharedPreferences("md_iptv", Context.MODE_PRIVATE)
        val ed = p.edit()
        val moved = mutableListOf<String>()
        // The returned set is copied into a new HashSet before it is stored.
        old.getStringSet("fav", null)?.let { ed.putStringSet("fav", HashSet(it)); moved += "fav" }
        for (s in Favs.scopes) for (pre in listOf("pins_", "hide_")) {
            old.getString(pre + s, null)?.let { ed.putString(pre + s, it); moved += pre + s }
        }
        // Cached items are scrubbed and stored inline but are not added to moved, so the item
        // cache is left untouched.
        ItemCache.read(c, "fav", "items")?.let {
            ed.putString("items", Favs.itemsToJson(it.map(Favs::scrub)).toString())
        }
        ed.putBoolean("migrated", true).commit()   // sync: guarantees before removing from old
        // Only keys that were actually copied are removed, and the removal uses the asynchronous
        // apply.
        if (moved.isNotEmpty()) {
            val oe = old.edit()
            moved.forEach(oe::remove)
            oe.apply()
        }
    }

    // ---- pure JSON storage (pins/hide), without ItemCache ------------------------------------------
    private fun lists(p: SharedPreferences, pre: String) = Favs.scopes.associateWith { s ->
        runCatching {
            // A missing key reads as "[]"; malformed JSON empties only that one scope, because
            // runCatching wraps each scope separately.
            val a = JSONArray(p.getString(pre + s, "[]"))
            (0 until a.length()).map { a.getString(it) }
        }.getOrElse { emptyList() }
    }

    fun read(c: Context): FavBundle {
        val p = prefs(c)
        val ids = HashSet(p.getStringSet("fav", emptySet()) ?: emptySet<String>())
        val inline = runCatching { Favs.itemsFromJson(JSONArray(p.getString("items", "[]"))) }.getOrElse { emptyList() }
        // item snapshots: the item cache first, then the inline JSON; only keys in the fav set are kept
        val cache = ItemCache.read(c, "fav", "items") ?: emptyList()
        // Cache entries come first, so distinctBy keeps the cached copy. For example, cache [A],
        // inline [A, B] and ids {A} give [A from the cache].
        val items = (cache + inline).distinctBy { it.key }.filter { it.key in ids }
        // Malformed fps JSON yields an empty map instead of failing the whole read.
        val fps = runCatching {
            val o = JSONObject(p.getString("fps", "{}")!!)
            o.keys().asSequence().associateWith { o.getString(it) }
        }.getOrElse { emptyMap() }
        return FavBundle(ids, items, lists(p, "pins_"), lists(p, "hide_"), fps)
    }

    fun write(c: Context, b: FavBundle) {
        val ed = prefs(c).edit()
            .putStringSet("fav", HashSet(b.fav))
            .putString("items", Favs.itemsToJson(b.items.map(Favs::scrub)).toString())
        for (s in Favs.scopes) {
            // A scope that is absent from the bundle is written as "[]".
            ed.putString("pins_$s", JSONArray(b.pins[s].orEmpty()).toString())
            ed.putString("hide_$s", JSONArray(b.hide[s].orEmpty()).toString())
        }
        ed.putString("fps", JSONObject().apply { b.fps.forEach { (k, v) -> put(k, v) } }.toString())
        ed.apply()
        // mirror to the item cache
        ItemCache.write(c, "fav", "items", b.items)
    }

    /** Portal fp map for Favs.remap: Demo portals are excluded; fp falls back to the computed one. */
    fun currentFps(portals: List<Portal>): Map<String, String> =
        portals.filter { !Demo.isDemo(it) }.associate { it.id to it.fp.ifBlank { Favs.fingerprint(it.url, it.mac) } }

    /** Re-attaches favorites across portals and persists the result if it changed. */
    fun sync(c: Context, portals: List<Portal>): FavBundle {
        val cur = read(c)
        val re = Favs.remap(cur, currentFps(portals))
        // Data-class equality skips the write, and the cache mirror, when remapping changed
        // nothing.
        if (re != cur) write(c, re)
        return re
    }

    // ---- plain string-list access by key ---------------------------------------------------------
    fun getList(c: Context, k: String): List<String> = runCatching {
        // A missing key or malformed JSON returns an empty list.
        val a = JSONArray(prefs(c).getString(k, "[]")); (0 until a.length()).map { a.getString(it) }
    }.getOrElse { emptyList() }

    fun putList(c: Context, k: String, l: List<String>) {
        prefs(c).edit().putString(k, JSONArray(l).toString()).apply()
    }

    /** Save point: stores the fav set and item snapshot AND updates fp for the
     *  portals in the snapshot, keeping the stored pins/hide. */
    fun saveFavs(c: Context, fav: Set<String>, items: List<Item>, portals: List<Portal>) {
        // Pins and hide lists come from the stored bundle, so only fav, items and fps are
        // replaced.
        val cur = read(c)
        write(c, cur.copy(fav = fav, items = items,
            fps = Favs.updateFps(cur.fps, fav, items, currentFps(portals))))
    }
}
