/*
 * Maps every item to null, whatever its type or value.
 */
package com.md.iptv

private object CategoryNoKey : (Any) -> Any? {
    override fun invoke(item: Any): Any? = null
}
