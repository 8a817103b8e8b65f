/*
 * Callback that stores the given string in the more state, replacing its previous value.
 */
package com.md.iptv

import androidx.compose.runtime.MutableState

internal class MoreSelect(
    private val more: MutableState<String>,
) : Function1<String, Unit> {
    override fun invoke(target: String) { more.value = target }
}
