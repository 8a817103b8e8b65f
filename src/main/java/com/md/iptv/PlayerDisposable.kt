/*
 * When the effect is disposed, stops the player and clears its media items, but only if playback
 * was marked started.
 */
package com.md.iptv

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer

class PlayerDisposable(
    private val player: ExoPlayer,
    private val started: MutableState<Boolean>,
) : DisposableEffectResult {
    override fun dispose() {
        if (started.value) {
            player.stop(); player.clearMediaItems()
        }
    }
}
