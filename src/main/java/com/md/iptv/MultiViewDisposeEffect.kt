/*
 * Cleanup returned from a DisposableEffect, so leaving the multi-view screen removes its
 * keep-screen-on flag and frees every player.
 */
package com.md.iptv

import android.view.Window
import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

/**
 * Composition cleanup for the multi-view screen.
 *
 * Clears [android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON] from the [window]
 * and releases every [ExoPlayer] instance when the composable leaves the composition.
 *
 * @param window The activity window (may be null).
 * @param players List of ExoPlayer instances to release.
 */
class MultiViewDisposeEffect(
    private val window: Window?,
    private val players: List<ExoPlayer>,
) : DisposableEffectResult {
    override fun dispose() {
                window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                // Released players can't be prepared again, so this must run only once the screen
                // no longer uses them.
                players.forEach { instance -> instance.release() }

    }
}
