/*
 * A suspend function object that yields one item's URL string to play, doing the portal lookup
 * only when invoked.
 */
package com.md.iptv

// Resolves the playable URL: the item's own URL without a portal, else asks the portal.
internal class TvDetailMsg(private val p: Portal?, private val item: Item) : suspend () -> String {
    override suspend fun invoke(): String = if (p == null) item.url else playable(p, item)
}
