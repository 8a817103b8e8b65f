/*
 * Builds a remembered suspend action that reloads when portals exist, and otherwise opens the
 * "setup" screen.
 */
package com.md.iptv

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/**
 * Routes through go, so "setup" opens the Setup page inside More.
 */
private fun startActionGo(more: MutableState<String>, screen: MutableState<String>, go: String) {
    com.md.iptv.go(more, screen, go)
}

@Composable
internal fun rememberStartAction(state: AppState, more: MutableState<String>, screen: MutableState<String>) = remember {
    suspend {
        if (state.portals.isNotEmpty()) state.reload() else startActionGo(more, screen, "setup")
    }
}
