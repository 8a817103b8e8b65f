/*
 * Ignores its argument and always returns null, whatever it is given.
 */
package com.md.iptv

object ItemsNoKey : (Any?) -> Any? {
    override fun invoke(it: Any?): Any? = null
}
