/*
 * Turns Cast session events into Compose state and moves playback between phone and TV. A started
 * or resumed session goes through begin, which turns away screenless devices, stores the session
 * and device name, registers rmcCallback and hands the current item to castNow. When a session
 * ends, onSessionEnding first saves the remote position into castPos. onSessionEnded then
 * unregisters the callback, clears the session and calls resumeLocal with that state.
 */
package com.md.iptv

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import com.google.android.gms.cast.CastDevice
import com.google.android.gms.cast.CastStatusCodes
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastSession
import com.google.android.gms.cast.framework.SessionManagerListener
import kotlinx.coroutines.CoroutineScope

class CastListener(
    private val rmcCallback: PlayerRmcCallback,
    private val ctx: Context,
    private val castCtx: MutableState<CastContext?>,
    private val castSession: MutableState<CastSession?>,
    private val castName: MutableState<String?>,
    private val casting: MutableState<Boolean>,
    private val player: ExoPlayer,
    private val item: Item,
    private val scope: CoroutineScope,
    private val otherDev: MutableState<LanDevice?>,
    private val curUrl: MutableState<String?>,
    private val castPos: MutableState<Long>,
    private val title: MutableState<String>,
    private val resumeLocalRef: Array<() -> Unit>,
    private val warn4k: MutableState<Boolean?>,
    private val castFailed: MutableState<String?>,
    private val leaving: MutableState<Boolean>,
    private val play: Play,
    private val setPlaying: (Boolean) -> Unit,
    private val err: MutableState<String?>,
    private val portal: Portal?
) : SessionManagerListener<CastSession> {
  /**
   * Shared by start and resume, so a resumed session is set up exactly like a fresh one, including
   * registering the callback again.
   */
  fun begin(s: CastSession) {
    val d = s.castDevice
    // A null device skips this check; only a known device without video output is turned away, and
    // its session is ended with stopCasting set to true.
    if (d != null && !d.hasCapability(CastDevice.CAPABILITY_VIDEO_OUT)) {
      toast(ctx, "${d.friendlyName ?: "That device"} is a speaker with no screen. Pick a TV with Chromecast or Google TV built in.")
      castCtx.value?.sessionManager?.endCurrentSession(true)
      return
    }
    castSession.value = s
    castName.value = s.castDevice?.friendlyName ?: ""
    // Paired with unregisterCallback in onSessionEnded.
    s.remoteMediaClient?.registerCallback(rmcCallback)
    casting.value = true
    castNow(player, item, scope, otherDev, curUrl, castPos, title, ctx, resumeLocalRef, casting, castSession, warn4k, castFailed, true)
  }

  override fun onSessionStarted(s: CastSession, id: String) {
    begin(s)
  }

  override fun onSessionResumed(s: CastSession, wasSuspended: Boolean) { begin(s) }

  override fun onSessionStartFailed(s: CastSession, error: Int) {
    // Clearing session and casting keeps the state from showing a connection that never formed.
    castSession.value = null
    casting.value = false
    // Reason code 11 gets no toast.
    val c = castCtx.value
    // With no CastContext stored, no toast is shown for any code.
    if (c != null && c.getCastReasonCodeForCastStatusCode(error) != 11)
      toast(
        ctx,
        "Could not connect to the TV: ${CastStatusCodes.getStatusCodeString(error)} (code $error). The phone and the TV must be on the same Wi-Fi."
      )
  }

  override fun onSessionEnding(s: CastSession) {
    // Runs before onSessionEnded, while the remote client can still report a position; falls back
    // to 0 when there is no client.
    castPos.value = s.remoteMediaClient?.approximateStreamPosition ?: 0L
  }

  override fun onSessionEnded(s: CastSession, error: Int) {
    s.remoteMediaClient?.unregisterCallback(rmcCallback)
    castSession.value = null
    // A non-zero error means the session dropped; say so unless the
    // player is being left anyway.
    if (error != 0 && !leaving.value)
      toast(ctx, "The connection to the TV was lost")
    // resumeLocal is called on every end, clean or failed.
    resumeLocal(
      ctx, item, play, player, setPlaying, casting, curUrl, leaving, title, err, scope, otherDev,
      castPos, resumeLocalRef, castSession, warn4k, castFailed, portal
    )
  }

  /**
   * These events change no state; a failed resume leaves castSession as it was.
   */
  override fun onSessionResuming(s: CastSession, sessionId: String) {}
  override fun onSessionResumeFailed(s: CastSession, error: Int) {}
  override fun onSessionSuspended(s: CastSession, reason: Int) {}
  override fun onSessionStarting(s: CastSession) {}
}
