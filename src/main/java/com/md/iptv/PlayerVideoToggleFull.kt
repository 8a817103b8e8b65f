/*
 * Inverts full on each call; the factory hands it to TapPlayerView.
 */
package com.md.iptv

import androidx.compose.runtime.MutableState

class PlayerVideoToggleFull(
    val full: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        full.value = !full.value
    }
}
