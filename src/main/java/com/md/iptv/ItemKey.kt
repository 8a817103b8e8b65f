/*
 * Key function returning each Item's key property as its identity.
 */
package com.md.iptv

internal object ItemKey : (Item) -> Any? {
    override fun invoke(it: Item): Any? = it.key
}
