/*
 * Focus callback for a TV live row: records the focused item's key in the shared state.
 */
package com.md.iptv

import androidx.compose.runtime.MutableState

internal class TvLiveFocusSetter(private val focused: MutableState<String?>) : (Item) -> Unit {
    override fun invoke(item: Item) { focused.value = item.key }
}
