/*
 * Builds one get_ordered_list request and maps each JSON object to an Item whose id is the portal
 * id, then S or M, then the video id. Adult items are dropped when asked, and the page to request
 * next is worked out.
 */
package com.md.iptv

import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** ONE page of Stalker VOD instead of the whole catalog. It routes through the stalker(p)
 *  wrapper and every call is serialized through the global [Api.gate]. URL knobs: `category`,
 *  `search` and `sortby`. Returns the page's items and the page number to request next. */
suspend fun Api.vodPage(
    p: Portal, page: Int, sortBy: String, cat: String?, query: String,
    adultIds: Set<String>, hideAdult: Boolean,
): Api.VodPage = withContext(Dispatchers.IO) {
    gate.withPermit {
        stalker(p) { s ->
            val url = buildString {
                append("${s.api}?type=vod&action=get_ordered_list")
                append("&p=$page&sortby=$sortBy")
                append("&JsHttpRequest=1-xml")
                // A null, empty or "*" category means all, so no category parameter is sent.
                if (!cat.isNullOrEmpty() && cat != "*") append("&category=$cat")
                // Only the search text is URL-encoded; sortBy and cat go into the URL as given.
                if (query.isNotBlank()) append("&search=${URLEncoder.encode(query, "UTF-8")}")
            }
            // getJSONObject throws if the response has no js object, while a missing data array is
            // treated as an empty page.
            val j = JSONObject(get(url, s.headers)).getJSONObject("js")
            val arr = j.optJSONArray("data") ?: JSONArray()
            // Defaults to 14 items per page and is kept at least 1, so the page count below never
            // divides by zero.
            val perPage = j.optInt("max_page_items", 14).coerceAtLeast(1)
            // An item is flagged adult when its category_id is in adultIds; the filter removes it
            // only when hideAdult is set and isAdultItem agrees.
            val items = (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                val serie = Api.truthy(o, "is_series")
                val vid = o.get("id").toString()   // series use their id as the link, movies their cmd
                Item("${p.id}|${if (serie) "S" else "M"}|$vid", o.optString("name").trim(),
                    Api.imageUrl(p, o.optString("screenshot_uri").ifBlank { o.optString("pic") }),
                    o.optString("genres_str").ifBlank { if (serie) "Series" else "Movie" },
                    if (serie) vid else o.optString("cmd"), if (serie) "series" else "movie", p.id,
                    desc = o.optString("description").trim(), year = o.optString("year").trim(),
                    director = o.optString("director").trim(), actors = o.optString("actors").trim(),
                    rating = o.optString("rating_imdb").ifBlank { o.optString("rating_kinopoisk") }
                        .trim().let { if (it == "0") "" else it },
                    dur = o.optString("time").trim().let { if (it == "0") "" else it },
                    adult = o.optString("category_id") in adultIds)
            }.filter { !(hideAdult && it.isAdultItem()) }
            // optInt gives 0 when total_items is absent, which falls through to page + 1.
            val total = j.optInt("total_items")
            val nextPage = when {
                arr.length() == 0 -> page                                // blank page: stop scrolling
                // Rounds up, for example 30 items at 14 per page gives (30 + 13) / 14 = 3.
                total > perPage -> (total + perPage - 1) / perPage       // real total known
                else -> page + 1                                         // keep scrolling until blank
            }
            Api.VodPage(items, nextPage)
        }
    }
}
