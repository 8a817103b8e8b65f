/*
 * Index-to-key adapter over a fixed category list: it looks up items[index], then applies key.
 */
package com.md.iptv

class VodItemKeysAlt(private val key: (Api.VodCat) -> Any?, private val items: List<Api.VodCat>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
