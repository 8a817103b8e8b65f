/*
 * Returns a channel's programmes from Epg.cache when present, and otherwise fetches them by portal
 * type while holding a permit of Api.gate. A result is cached, so later calls return it without
 * fetching again; any exception becomes an empty list that is not cached, so the next call retries.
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
        } } catch (e: Exception) { return@withContext emptyList() }
    }
    // A fetched result is cached even when EMPTY.
    Epg.cache[i.key] = r
    r
}
