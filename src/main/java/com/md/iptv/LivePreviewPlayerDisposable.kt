/*
 * Releases the preview ExoPlayer when its Compose effect is disposed, freeing the player's
 * resources.
 */
package com.md.iptv

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

internal class LivePreviewPlayerDisposable(private val player: ExoPlayer) : DisposableEffectResult {
    override fun dispose() { player.release() }
}
