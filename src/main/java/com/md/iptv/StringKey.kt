/*
 * Uses each string itself as its key, so duplicate strings share a key.
 */
package com.md.iptv

internal object StringKey : (String) -> Any {
    override fun invoke(key: String): Any = key
}
