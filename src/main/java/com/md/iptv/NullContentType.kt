/*
 * Content-type function that gives every element null, so all share one type.
 */
package com.md.iptv

object NullContentType : (Any?) -> Nothing? {
    override fun invoke(o: Any?): Nothing? = null
}
