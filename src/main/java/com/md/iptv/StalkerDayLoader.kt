/*
 * Pages through one day's stalker EPG table for a channel and appends each page's parsed
 * programmes. It stops when the reply lacks data, is empty, or the page limit is reached.
 */
package com.md.iptv

import org.json.JSONObject

/** One day of programmes for a stalker channel, fetched page by page inside one session.
 *  Returns what it collected, possibly empty. */
internal class StalkerDayLoader(private val item: Item, private val offset: Int) : (Api.Session) -> ArrayList<Prog> {
    override fun invoke(s: Api.Session): ArrayList<Prog> {
        val out = ArrayList<Prog>()
        var page = 1
        while (true) {
            val js = JSONObject(Api.get(
                "${s.api}?type=epg&action=get_simple_data_table&ch_id=${item.epgId}" +
                "&date=${Api.day(offset)}&p=$page&JsHttpRequest=1-xml", s.headers))
                .optJSONObject("js") ?: break
            val data = js.optJSONArray("data") ?: break
            if (data.length() == 0) break
            out += Api.progsFrom(data, item.epgId)
            // A missing page size counts as 10, and zero or less is raised to 1.
            val per = js.optInt("max_page_items", 10).coerceAtLeast(1)
            // With per 10 and total_items 25, page 3 gives 30 ≥ 25 and stops. A missing total
            // counts as 0, so the loop ends after the first page.
            if (page * per >= js.optInt("total_items") || page >= 8) break   // at most 8 pages
            page++
        }
        return out
    }
}
