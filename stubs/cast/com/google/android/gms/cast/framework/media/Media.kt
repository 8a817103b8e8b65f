/*
 * Stand-in for com.google.android.gms.cast.framework.media (the Google Cast framework is not served
 * by the registry and a cast device can't be had here). RemoteMediaClient keeps the callbacks the
 * app registers and the last load request; a test answers that load through its PendingResult and
 * reports the receiver's status or error through report/fail.
 */
package com.google.android.gms.cast.framework.media

import com.google.android.gms.cast.MediaError
import com.google.android.gms.cast.MediaLoadRequestData
import com.google.android.gms.cast.MediaStatus
import com.google.android.gms.common.api.PendingResult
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
    }

    private val callbacks = ArrayList<Callback>()
    var mediaStatus: MediaStatus? = null
        private set
    var approximateStreamPosition = 0L

    var lastLoad: MediaLoadRequestData? = null
        private set
    var loadResult: PendingResult<MediaChannelResult>? = null
        private set

    fun registerCallback(cb: Callback) { callbacks += cb }

    fun load(req: MediaLoadRequestData): PendingResult<MediaChannelResult> {
        lastLoad = req; approximateStreamPosition = req.currentTime
        return PendingResult<MediaChannelResult>().also { loadResult = it }
    }

    fun unregisterCallback(cb: Callback) { callbacks -= cb }

    /** Test entry: the receiver reports a new playback state. */
    fun report(status: MediaStatus) { mediaStatus = status; callbacks.toList().forEach { it.onStatusUpdated() } }

    /** Test entry: the receiver reports a playback error. */
    fun fail(error: MediaError) { callbacks.toList().forEach { it.onMediaError(error) } }
}
