/*
 * Resets shared picking to -1, as SearchResults does after filling a slot.
 */
package com.md.iptv

import androidx.compose.runtime.MutableState

internal class ClearPickingAction(private val picking: MutableState<Int>) : () -> Unit { override fun invoke() { picking.value = -1 } }
