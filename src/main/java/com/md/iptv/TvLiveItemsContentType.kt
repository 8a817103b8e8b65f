/*
 * Maps a list index to the content type computed for the item at that index.
 */
package com.md.iptv

private class TvLiveItemsContentType(
    private val contentType: (Item) -> Any?,
    private val items: List<Item>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
