/*
 * Any argument, including null, maps to null.
 */
package com.md.iptv

object ItemsNoKeyAlt : (Any?) -> Any? {
    override fun invoke(element: Any?): Any? = null
}
