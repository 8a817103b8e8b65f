/*
 * Turns a per-category content-type function into one that takes a list index, and an index
 * outside items throws.
 */
package com.md.iptv

class VodItemContentTypes(private val contentType: (Api.VodCat) -> Any?, private val items: List<Api.VodCat>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
