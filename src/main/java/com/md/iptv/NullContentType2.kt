/*
 * Gives every element a null content type, like NullContentType.
 */
package com.md.iptv

object NullContentType2 : (Any?) -> Nothing? {
    override fun invoke(o: Any?): Nothing? = null
}
