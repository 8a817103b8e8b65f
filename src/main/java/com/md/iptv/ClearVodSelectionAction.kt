/*
 * Clears the holder's selected item by setting it to null.
 */
package com.md.iptv

class ClearVodSelectionAction(private val holder: VodHolder) : () -> Unit {
    override fun invoke() {
        holder.selected = null
    }
}
