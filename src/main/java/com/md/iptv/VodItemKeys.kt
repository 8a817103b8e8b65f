/*
 * Adapts a per-category key function to an index-based lookup over a fixed list.
 */
package com.md.iptv

class VodItemKeys(private val key: (Api.VodCat) -> Any?, private val items: List<Api.VodCat>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
