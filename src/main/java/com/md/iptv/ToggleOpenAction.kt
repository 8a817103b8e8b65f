/*
 * Flips one show name in or out of a shared set of expanded names. It uses isOpen as it was
 * captured when the action was built.
 */
package com.md.iptv

import androidx.compose.runtime.MutableState

// Expands or collapses the show group with the given name.
internal class ToggleOpenAction(
    val isOpen: Boolean,
    val name: String,
    val open: MutableState<Set<String>>,
) : Function0<Unit> {
    override fun invoke() {
        open.value = if (isOpen) open.value - name else open.value + name
    }
}
