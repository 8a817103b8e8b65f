/*
 * Maps a grid index to the key of the item at that index.
 */
package com.md.iptv

class VodItemKeyLookup(
    private val key: (Item) -> Any,
    private val items: List<Item>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
