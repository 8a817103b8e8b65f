/*
 * Keeps category lists in one map shared by every caller.
 */
package com.md.iptv

/**
 * Process-wide cache of VOD category lists, keyed by string.
 */
object VodCache {
    val cats = hashMapOf<String, List<Api.VodCat>>()
}
