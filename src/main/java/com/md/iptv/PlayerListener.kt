/*
 * Player listener that writes readable error text into err and ties the keep-screen-on flag to
 * whether playback is running.
 */
package com.md.iptv

import android.app.Activity
import android.view.WindowManager
import androidx.compose.runtime.MutableState
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player

class PlayerListener(
    private val err: MutableState<String?>,
    private val activity: Activity?
) : Player.Listener {
  override fun onPlayerError(error: PlaybackException) {
    // The message is built from both the numeric code and its name, and it replaces any earlier
    // error.
    err.value = Api.playbackError(error.errorCode, error.errorCodeName)
  }

  // Keep the screen awake while video plays.
  override fun onIsPlayingChanged(isPlaying: Boolean) {
    activity?.window?.run {
      if (isPlaying) addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
      else clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
  }
}
