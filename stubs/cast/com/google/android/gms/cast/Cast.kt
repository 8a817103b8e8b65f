/*
 * Stand-in for com.google.android.gms.cast (the Google Cast framework is not served by the registry
 * and a cast device can't be had here): a device, status codes, media errors and status, and the
 * load request the app sends. A test builds a CastDevice and starts a session on it through
 * SessionManager.startSession.
 */
package com.google.android.gms.cast

import java.net.InetAddress

/** A cast receiver: its name, address and capability bits. */
class CastDevice(val friendlyName: String?, val inetAddress: InetAddress, private val capabilities: Int) {
    fun hasCapability(c: Int) = capabilities and c == c

    companion object {
        const val CAPABILITY_VIDEO_OUT = 1
        const val CAPABILITY_AUDIO_OUT = 4
    }
}

object CastStatusCodes {
    fun getStatusCodeString(code: Int) = "CastStatusCodes($code)"
}

/** A receiver's playback error. */
class MediaError(val detailedErrorCode: Int?, val reason: String?)

/** A receiver's playback state. */
class MediaStatus(val playerState: Int, val idleReason: Int = 0) {
    companion object {
        const val PLAYER_STATE_IDLE = 1
        const val PLAYER_STATE_PLAYING = 2
        const val IDLE_REASON_ERROR = 4
    }
}

/** What the receiver is asked to play. */
class MediaInfo private constructor(val contentId: String, val contentType: String?, val streamType: Int) {
    class Builder(private val contentId: String) {
        private var type: String? = null
        private var stream = STREAM_TYPE_BUFFERED
        fun setContentType(t: String) = apply { type = t }
        fun setStreamType(s: Int) = apply { stream = s }
        fun build() = MediaInfo(contentId, type, stream)
    }

    companion object {
        const val STREAM_TYPE_BUFFERED = 1
        const val STREAM_TYPE_LIVE = 2
    }
}

/** A load request: the media, where to start (ms) and whether to play at once. */
class MediaLoadRequestData private constructor(val mediaInfo: MediaInfo?, val currentTime: Long, val autoplay: Boolean) {
    class Builder {
        private var info: MediaInfo? = null
        private var time = 0L
        private var auto = true
        fun setMediaInfo(i: MediaInfo) = apply { info = i }
        fun setCurrentTime(t: Long) = apply { time = t }
        fun setAutoplay(a: Boolean) = apply { auto = a }
        fun build() = MediaLoadRequestData(info, time, auto)
    }
}
