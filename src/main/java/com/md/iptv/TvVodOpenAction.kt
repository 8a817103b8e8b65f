/*
 * Zero-argument callback that opens one fixed VOD item through the supplied handler.
 */
package com.md.iptv

class TvVodOpenAction(private val open: (Item) -> Unit, private val item: Item) : () -> Unit {
    override fun invoke() = open(item)
}
