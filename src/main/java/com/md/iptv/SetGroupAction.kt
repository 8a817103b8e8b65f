/*
 * Sets the selected group to the captured name; GateAction hands it to the gate.
 */
package com.md.iptv

import androidx.compose.runtime.MutableState

internal class SetGroupAction(
    private val g: String,
    private val group: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        group.value = g
    }
}
