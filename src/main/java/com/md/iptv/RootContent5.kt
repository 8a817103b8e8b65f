/*
 * Builds a remembered suspend action that reloads when portals exist, and otherwise opens the
 * "setup" screen.
 */
package com.md.iptv

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/**
 * Clears more first, so the new screen opens at its top level.
 */
private fun rootContentGo(more: MutableState<String>, screen: MutableState<String>, go: String) {
    more.value = ""; screen.value = go
}

@Composable
private fun RootContent5(state: AppState, more: MutableState<String>, screen: MutableState<String>) = remember {
    suspend {
        if (state.portals.isNotEmpty()) state.reload() else rootContentGo(more, screen, "setup")
    }
}
