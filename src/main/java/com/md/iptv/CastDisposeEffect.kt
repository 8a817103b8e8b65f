/*
 * Cleans up Google Cast state when its disposable effect ends. It always marks the screen as
 * leaving and detaches the session listener. Only while casting does it also unregister the remote
 * media callback, end the session, and stop the proxy and cast service.
 */
package com.md.iptv

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import com.google.android.gms.cast.framework.CastSession
import com.google.android.gms.cast.framework.SessionManager

internal class CastDisposeEffect(
    private val sm: SessionManager?,
    private val listener: CastListener,
    private val rmcCallback: PlayerRmcCallback,
    private val ctx: Context,
    private val leaving: MutableState<Boolean>,
    private val casting: MutableState<Boolean>,
    private val castSession: MutableState<CastSession?>
) : DisposableEffectResult {
    override fun dispose() {
        // This is set before the session is ended, so anything that reads leaving during the
        // teardown already sees true.
        leaving.value = true
        // The listener is removed before endCurrentSession, so it is not notified of the session
        // ending below.
        sm?.removeSessionManagerListener(listener, CastSession::class.java)
        if (casting.value) {
            castSession.value?.remoteMediaClient?.unregisterCallback(rmcCallback)
            // Passing true also stops playback on the receiver rather than just disconnecting.
            sm?.endCurrentSession(true)
            CastProxy.stop()
            ctx.stopService(Intent(ctx, CastService::class.java))
        }
    }
}
