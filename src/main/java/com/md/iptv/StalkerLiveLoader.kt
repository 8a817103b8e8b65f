/*
 * Loads every live channel of a stalker portal in two calls. The first call gets the genres and
 * maps each id to its title. The second gets all channels and turns each one into a live Item.
 */
package com.md.iptv

import org.json.JSONObject

/** The stalker live channels: genre map plus channel list, fetched inside one session. */
internal class StalkerLiveLoader(private val p: Portal) : (Api.Session) -> List<Item> {
    override fun invoke(s: Api.Session): List<Item> {
        // getJSONArray throws when js is absent or not an array, which ends the load. When genre
        // ids repeat, the last title wins.
        val genres = JSONObject(Api.get("${s.api}?type=itv&action=get_genres&JsHttpRequest=1-xml", s.headers))
            .getJSONArray("js").let { a -> (0 until a.length()).associate { a.getJSONObject(it).optString("id") to a.getJSONObject(it).optString("title") } }
        val a = JSONObject(Api.get("${s.api}?type=itv&action=get_all_channels&JsHttpRequest=1-xml", s.headers))
            .getJSONObject("js").getJSONArray("data")
        return (0 until a.length()).map { k ->
            val c = a.getJSONObject(k)
            // get plus toString accepts numeric or string ids, and the id goes into the key
            // "p.id|L|id".
            val ch = c.get("id").toString()
            // Channels whose tv_genre_id is missing from the genre map are grouped under Other.
            Item("${p.id}|L|$ch", c.optString("name"), Api.imageUrl(p, c.optString("logo")),
                genres[c.optString("tv_genre_id")] ?: "Other", c.optString("cmd"), "live", p.id, ch,
                c.optInt("tv_archive_duration"), c.optString("number"))
        }
    }
}
