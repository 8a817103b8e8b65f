/*
 * Same index-to-key adapter as IndexedKey: applies key to items[i].
 */
package com.md.iptv

class IndexedKey2(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = key(items[i])
}
