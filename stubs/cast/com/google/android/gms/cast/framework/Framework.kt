/*
 * Stand-in for com.google.android.gms.cast.framework (the Google Cast framework is not served by
 * the registry and a cast device can't be had here). It finds no cast device: a session exists only
 * when a test starts one with SessionManager.startSession on a stand-in CastDevice; the registered
 * listeners then hear it start, and endCurrentSession makes them hear it end.
 */
package com.google.android.gms.cast.framework

import android.content.Context
import androidx.mediarouter.app.MediaRouteButton
import com.google.android.gms.cast.CastDevice
import com.google.android.gms.cast.framework.media.CastMediaOptions
import com.google.android.gms.cast.framework.media.RemoteMediaClient

object CastButtonFactory {
    fun setUpMediaRouteButton(context: Context, button: MediaRouteButton) {}
}

class CastContext private constructor() {
    val sessionManager = SessionManager()

    fun getCastReasonCodeForCastStatusCode(statusCode: Int): Int = statusCode

    companion object {
        private var shared: CastContext? = null

        fun getSharedInstance(context: Context): CastContext = shared ?: CastContext().also { shared = it }
    }
}

class CastSession(val castDevice: CastDevice?) {
    val remoteMediaClient: RemoteMediaClient? = RemoteMediaClient()
}

interface SessionManagerListener<T> {
    fun onSessionStarting(session: T)
    fun onSessionStarted(session: T, sessionId: String)
    fun onSessionStartFailed(session: T, error: Int)
    fun onSessionEnding(session: T)
    fun onSessionEnded(session: T, error: Int)
    fun onSessionResuming(session: T, sessionId: String)
    fun onSessionResumed(session: T, wasSuspended: Boolean)
    fun onSessionResumeFailed(session: T, error: Int)
    fun onSessionSuspended(session: T, reason: Int)
}

class SessionManager {
    private val listeners = ArrayList<SessionManagerListener<CastSession>>()
    var currentCastSession: CastSession? = null
        private set

    fun addSessionManagerListener(l: SessionManagerListener<CastSession>, c: Class<CastSession>) { listeners += l }

    fun removeSessionManagerListener(l: SessionManagerListener<CastSession>, c: Class<CastSession>) { listeners -= l }

    /** Test entry: connects to [device] as if the user had picked it under the cast button. */
    fun startSession(device: CastDevice): CastSession {
        val s = CastSession(device)
        listeners.toList().forEach { it.onSessionStarting(s) }
        currentCastSession = s
        listeners.toList().forEach { it.onSessionStarted(s, device.friendlyName.orEmpty()) }
        return s
    }

    fun endCurrentSession(stopCasting: Boolean) {
        val s = currentCastSession ?: return
        listeners.toList().forEach { it.onSessionEnding(s) }
        currentCastSession = null
        listeners.toList().forEach { it.onSessionEnded(s, 0) }
    }
}

abstract class SessionProvider

interface OptionsProvider {
    fun getCastOptions(context: Context): CastOptions
    fun getAdditionalSessionProviders(context: Context): List<SessionProvider>?
}

class CastOptions private constructor(val receiverApplicationId: String) {
    class Builder {
        private var id = ""
        fun setReceiverApplicationId(id: String) = apply { this.id = id }
        fun setStopReceiverApplicationWhenEndingSession(stop: Boolean) = this
        fun setEnableReconnectionService(enable: Boolean) = this
        fun setCastMediaOptions(options: CastMediaOptions) = this
        fun build() = CastOptions(id)
    }
}
