/*
 * Picks the VOD source by portal type: Xtream has its own fetch, Stalker returns nothing here, and
 * everything else is parsed as M3U.
 */
package com.md.iptv

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Fetch the VOD catalog for a playlist; M3U playlists keep only their movie entries. */
suspend fun Api.vod(p: Portal): List<Item> = withContext(Dispatchers.IO) {
    when (p.type) {
        "xtream" -> xtreamVod(p)
        "stalker" -> emptyList()
        else -> parseM3u(get(p.url), p).filter { it.kind == "movie" }
    }
}
