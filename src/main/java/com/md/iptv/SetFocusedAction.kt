/*
 * Records the item handed to it as the currently focused item.
 */
package com.md.iptv

import androidx.compose.runtime.MutableState

internal class SetFocusedAction(
    private val focused: MutableState<Item?>,
) : (Item) -> Unit {
    override fun invoke(item: Item) {
        focused.value = item
    }
}
