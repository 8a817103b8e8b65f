/*
 * Maps a list index to a key by applying the key function to the programme at that index.
 */
package com.md.iptv

internal class PlayerItemKey(
    private val key: (Prog) -> Any,
    private val items: List<Prog>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
