/*
 * Turns a content-type function into an index-based lookup over a list of category names.
 */
package com.md.iptv

private class CategoryItemContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<String>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
