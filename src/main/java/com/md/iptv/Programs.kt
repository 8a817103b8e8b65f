/*
 * Returns a channel's programmes from Epg.cache when present, and otherwise fetches them by portal
 * type while holding a permit of Api.gate. Any exception becomes an empty list, and that empty
 * list is cached like any other result, so later calls return it without fetching again.
 */
package com.md.iptv

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext

/** All programmes for a channel, from the EPG cache or fetched from its portal. */
suspend fun programs(i: Item, p: Portal): List<Prog> = withContext(Dispatchers.IO) {
    Epg.cache[i.key]?.let { return@withContext it }       // cached: no re-fetch
    // Every fetch takes a slot in the shared gate; the slot is released in `finally`.
    val r = Api.gate.withPermit {
        try { when (p.type) {
            "xtream"  -> Api.xtreamProgs(p, i)
            "stalker" -> Api.stalkerShort(p, i)
            else      -> Api.xmltv(p)[i.epgId].orEmpty()
        } } catch (e: Exception) { emptyList() }
    }
    // Cached even when EMPTY.
    Epg.cache[i.key] = r
    r
}
