/*
 * Gives a no-argument callback that selects a fixed group.
 */
package com.md.iptv

import androidx.compose.runtime.MutableState

private class BrowserGroupSelect(
    private val group: String,
    private val groupState: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        // Writing the MutableState lets Compose recompose anything that reads the group.
        groupState.value = group
    }
}
