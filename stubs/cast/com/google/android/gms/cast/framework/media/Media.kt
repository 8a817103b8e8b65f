/*
 * Stand-in for com.google.android.gms.cast.framework.media (the Google Cast framework is not served
 * by the registry and a cast device can't be had here). RemoteMediaClient keeps the callbacks the
 * app registers; a test reports the receiver's status or error through report/fail.
 */
package com.google.android.gms.cast.framework.media

import com.google.android.gms.cast.MediaError
import com.google.android.gms.cast.MediaStatus
import com.google.android.gms.common.api.Status

class NotificationOptions

class CastMediaOptions private constructor() {
    class Builder {
        fun setNotificationOptions(options: NotificationOptions?) = this
        fun build() = CastMediaOptions()
    }
}

class RemoteMediaClient {
    abstract class Callback {
        open fun onStatusUpdated() {}
        open fun onMediaError(error: MediaError) {}
    }

    interface MediaChannelResult {
        val status: Status
        val mediaError: MediaError?
    }

    private val callbacks = ArrayList<Callback>()
    var mediaStatus: MediaStatus? = null
        private set
    var approximateStreamPosition = 0L

    fun registerCallback(cb: Callback) { callbacks += cb }

    fun unregisterCallback(cb: Callback) { callbacks -= cb }

    /** Test entry: the receiver reports a new playback state. */
    fun report(status: MediaStatus) { mediaStatus = status; callbacks.toList().forEach { it.onStatusUpdated() } }

    /** Test entry: the receiver reports a playback error. */
    fun fail(error: MediaError) { callbacks.toList().forEach { it.onMediaError(error) } }
}
