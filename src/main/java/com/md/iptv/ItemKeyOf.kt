/*
 * Maps an item to its own key value, which may be null.
 */
package com.md.iptv

internal object ItemKeyOf : (Item) -> Any? {
    override fun invoke(item: Item): Any? = item.key
}
