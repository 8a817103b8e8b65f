/*
 * Maps an index to the content type of items[i] through the wrapped function.
 */
package com.md.iptv

class IndexedContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
