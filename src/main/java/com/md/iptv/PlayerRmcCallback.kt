/*
 * Turns Cast remote media failures into a message in castFailed, naming the current target from
 * castName. A detailed MediaError wins: the detailed flag stops a later idle-with-error status
 * from replacing that message with the generic one.
 */
package com.md.iptv

import androidx.compose.runtime.MutableState
import com.google.android.gms.cast.MediaError
import com.google.android.gms.cast.MediaStatus
import com.google.android.gms.cast.framework.CastSession
import com.google.android.gms.cast.framework.media.RemoteMediaClient

class PlayerRmcCallback(
    val castName: MutableState<String?>,
    val castFailed: MutableState<String?>,
    val castSession: MutableState<CastSession?>
) : RemoteMediaClient.Callback() {
    // Set once a detailed media error was reported, so the generic idle error doesn't overwrite it.
    var detailed = false

    override fun onMediaError(e: MediaError) {
        detailed = true
        castFailed.value = castErrorText(e.detailedErrorCode, castName.value)
    }

    override fun onStatusUpdated() {
        // Returns early while there is no session, client or status yet.
        val st = castSession.value?.remoteMediaClient?.mediaStatus ?: return
        // An idle status with an error reason gives the generic message only when no detailed
        // error came first.
        if (st.playerState == MediaStatus.PLAYER_STATE_IDLE && st.idleReason == MediaStatus.IDLE_REASON_ERROR && !detailed) castFailed.value = castErrorText(null, castName.value)
        // Any non-idle state clears the flag, so the next failure is reported afresh.
        if (st.playerState != MediaStatus.PLAYER_STATE_IDLE) detailed = false
    }

}
