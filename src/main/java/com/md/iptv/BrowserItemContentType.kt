/*
 * Turns an item-level content-type function into an index-based lookup over a fixed list.
 */
package com.md.iptv

private class BrowserItemContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<Item>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
