/*
 * Resolves the address a player can open for an item. Non-stalker portals return the item's URL
 * unchanged. Stalker portals run on the IO dispatcher inside an Api.stalker session, where an
 * encoded cmd is exchanged for a stream link through create_link.
 */
package com.md.iptv

import java.net.URLEncoder

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

/** Resolve a **playable URL** for an item.
 *  For Stalker portals the item's `cmd` is turned into a stream URL through `create_link`.
 *  Other portal types use the item's URL as it is. */
suspend fun playable(p: Portal, i: Item): String = withContext(Dispatchers.IO) {
    if (p.type != "stalker") return@withContext i.url                       // URLs are direct
    // Live items use the itv module and all others use vod, and create_link is called with this
    // same ptype.
    val ptype = if (i.kind == "live") "itv" else "vod"
    Api.stalker(p) { s ->
        var cmd = URLEncoder.encode(i.url, "UTF-8")
        // Not live: look the movie up by the number in its URL and use its cmd when it has one.
        if (i.kind != "live") {
            // Only the last path segment is searched, and its first run of digits is used, so
            // ".../movie/123.mkv" gives "123".
            val vid = Regex("(\\d+)").find(i.url.substringAfterLast('/'))?.value
            if (vid != null) {
                val vodCmd = JSONObject(Api.get("${s.api}?type=vod&action=get_ordered_list" +
                        "&movie_id=$vid&p=1&JsHttpRequest=1-xml", s.headers))
                    .optJSONObject("js")?.optJSONArray("data")
                    ?.optJSONObject(0)?.optString("cmd").orEmpty()
                // If the lookup finds no cmd, the encoded item URL stays as the cmd.
                if (vodCmd.isNotBlank()) cmd = URLEncoder.encode(vodCmd, "UTF-8")
            }
        }
        // If js or its cmd is missing, the result is an empty string, which fails the http check
        // below.
        val link = JSONObject(Api.get(
            "${s.api}?type=$ptype&action=create_link&cmd=$cmd" +
            "&series=&forced_storage=undefined&disable_ad=0&download=0&JsHttpRequest=1-xml",
            s.headers))
            .optJSONObject("js")?.optString("cmd")
            ?.substringAfter(" ")?.trim().orEmpty()    // the URL follows the first space
        if (!link.startsWith("http")) error("This title isn't available from your provider right now")
        link
    }
}
