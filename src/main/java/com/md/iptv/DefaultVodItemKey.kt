/*
 * Key provider that returns null for every index, so it supplies no key.
 */
package com.md.iptv

object DefaultVodItemKey : (Any?) -> Nothing? {
    override fun invoke(index: Any?): Nothing? = null
}
