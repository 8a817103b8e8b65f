/*
 * A callback that hides the exit prompt by clearing askExit.
 */
package com.md.iptv

import androidx.compose.runtime.MutableState

internal class AskExitDismiss(
    private val askExit: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        askExit.value = false
    }
}
