/*
 * Asks the portal for twelve short EPG entries of a channel and returns them ordered by start. A
 * reply without a js array yields an empty list.
 */
package com.md.iptv

import org.json.JSONObject

/** Short EPG for one stalker channel, fetched inside one session, sorted by start. */
internal class StalkerShortLoader(private val item: Item) : (Api.Session) -> List<Prog> {
    override fun invoke(s: Api.Session): List<Prog> = JSONObject(Api.get(
        "${s.api}?type=itv&action=get_short_epg&ch_id=${item.epgId}&size=12&JsHttpRequest=1-xml", s.headers))
        .optJSONArray("js")?.let { Api.progsFrom(it, item.epgId) }.orEmpty().sortedBy { p -> p.start }
}
