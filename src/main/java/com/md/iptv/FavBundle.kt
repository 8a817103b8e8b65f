/*
 * Groups favourite, item, pin, hide and fps data, with every field defaulting to empty.
 */
package com.md.iptv

data class FavBundle(
    val fav: Set<String> = emptySet(),
    val items: List<Item> = emptyList(),
    val pins: Map<String, List<String>> = emptyMap(),
    val hide: Map<String, List<String>> = emptyMap(),
    val fps: Map<String, String> = emptyMap(),
)
