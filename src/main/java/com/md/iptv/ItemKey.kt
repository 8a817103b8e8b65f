/*
 * Key function returning each Item's key property as its identity.
 */
package com.md.iptv

internal object ItemKey : (Item) -> Any? {
    override fun invoke(item: Item): Any? = item.key
}
