/*
 * Maps a grid index to the content type of the item at that index.
 */
package com.md.iptv

class VodItemContentType(
    private val contentType: (Item) -> Any?,
    private val items: List<Item>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
