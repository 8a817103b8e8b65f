/*
 * Turns an item-level key function into an index-based lookup over a fixed item list.
 */
package com.md.iptv

private class BrowserItemKey(
    private val key: (Any) -> Any,
    private val items: List<Item>
) : (Int) -> Any {
    /**
     * Throws if index is outside the items list.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
