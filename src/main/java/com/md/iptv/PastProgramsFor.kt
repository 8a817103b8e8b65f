package com.md.iptv

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Programs for `ch` that already aired (catch-up). Cached in Epg.past; a failed fetch gives an
// empty list that is not cached, so the next call fetches again. The fetch runs on the IO
// dispatcher, as the Replay button's caller runs on the main thread.
internal suspend fun pastProgramsFor(ch: Item, p: Portal): List<Prog> {
    Epg.past[ch.key]?.let { return it }
    val now = System.currentTimeMillis() / 1000
    val all = try { withContext(Dispatchers.IO) {
        when (p.type) {
            "xtream" -> Api.xtreamProgs(p, ch)
            "stalker" -> {
                val days = ch.archiveDays.coerceIn(1, 7)
                val fetched = (1..days).flatMap { Api.stalkerDay(p, ch, -it) }
                fetched + Api.stalkerDay(p, ch, 0) // also keep today's already-elapsed programs
            }
            else -> Api.xmltv(p)[ch.epgId].orEmpty() // matched by epg id
        }
    } } catch (e: Exception) { return emptyList() }
    val out = all.filter { it.end < now && it.archive }.distinctBy { it.start }.sortedByDescending { it.start }
    Epg.past[ch.key] = out
    return out
}
