/*
 * Turns an element key function into an index key by looking up items[i] first.
 */
package com.md.iptv

class IndexedKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = key(items[i])
}
