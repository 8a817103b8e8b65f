/*
 * Turns a key function into an index-based lookup over a list of category names.
 */
package com.md.iptv

private class CategoryItemKey(private val key: (Any) -> Any, private val items: List<String>) :
    (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
