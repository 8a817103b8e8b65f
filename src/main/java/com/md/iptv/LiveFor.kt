/*
 * Lists a portal's live channels by type; any other type filters a fetched M3U to live items.
 */
package com.md.iptv

internal suspend fun liveFor(p: Portal): List<Item> = when (p.type) {
    "xtream" -> Api.xtreamLive(p)
    "stalker" -> Api.stalkerLive(p)
    else -> Api.parseM3u(Api.get(p.url), p).filter { it.kind == "live" }
}
