/*
 * Ignores its argument and always returns null, whatever it is given.
 */
package com.md.iptv

object ItemsNoKey : (Any?) -> Any? {
    override fun invoke(element: Any?): Any? = null
}
