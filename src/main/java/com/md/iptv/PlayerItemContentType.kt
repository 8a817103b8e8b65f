/*
 * Maps a list index to a content type by applying the given function to the programme at that
 * index.
 */
package com.md.iptv

internal class PlayerItemContentType(
    private val contentType: (Prog) -> Any?,
    private val items: List<Prog>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
