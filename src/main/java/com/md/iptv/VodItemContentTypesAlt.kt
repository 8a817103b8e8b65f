/*
 * Index-based content-type lookup that fetches items[index] and passes that category to
 * contentType.
 */
package com.md.iptv

class VodItemContentTypesAlt(private val contentType: (Api.VodCat) -> Any?, private val items: List<Api.VodCat>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
