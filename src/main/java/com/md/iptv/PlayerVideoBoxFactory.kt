/*
 * Builds the TapPlayerView for AndroidView. It attaches the shared ExoPlayer, wires tap and pinch
 * handlers, and mirrors the fullscreen button and controller visibility back into Compose state.
 */
package com.md.iptv

import android.content.Context
import android.view.View
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView

class PlayerVideoBoxFactory(
    val full: MutableState<Boolean>,
    val ctx: Context,
    val fitMode: MutableState<String>,
    val player: ExoPlayer,
    val ctlOn: MutableState<Boolean>
) : (Context) -> TapPlayerView {
    override fun invoke(c: Context): TapPlayerView {
        // The view uses the AndroidView context c, while the pinch handler reads preferences
        // through ctx.
        val view = TapPlayerView(c, PlayerVideoToggleFull(full), PlayerVideoPinch(ctx, fitMode))
        view.player = player
        view.setShowBuffering(PlayerView.SHOW_BUFFERING_WHEN_PLAYING)
        view.setFullscreenButtonClickListener { full.value = !full.value }
        // ctlOn is true only while the controller is VISIBLE; hidden and gone both give false.
        view.setControllerVisibilityListener(PlayerView.ControllerVisibilityListener { visibility -> ctlOn.value = visibility == View.VISIBLE })
        return view
    }
}
