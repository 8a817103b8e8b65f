/*
 * Cleanup that runs when the player's composition leaves. It detaches the listener, lets the
 * screen sleep, saves a resume point for items whose kind isn't "live" (under the key the stream
 * was opened with), and stops playback unless bg is set.
 */
package com.md.iptv

import android.app.Activity
import android.content.Context
import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer

class PlayerDisposeEffect(
    private val player: ExoPlayer,
    private val listener: PlayerListener,
    private val activity: Activity?,
    private val item: Item,
    private val ctx: Context,
    private val bg: MutableState<Boolean>
) : DisposableEffectResult {
  override fun dispose() {
    player.removeListener(listener)
    activity?.window?.clearFlags(
      WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
    )
    if (item.kind != "live")
      // The position is read here, before stop and clearMediaItems below can reset it.
      Store.saveResume(ctx, player.currentMediaItem?.mediaId?.ifEmpty { null } ?: item.key, player.currentPosition)
    // Unless playback goes on in the background, stop the player and
    // drop its media.
    if (!bg.value) {
      player.stop()
      player.clearMediaItems()
    }
  }
}
