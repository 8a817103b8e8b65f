/*
 * Moves the current stream to the Google Cast session's TV. A 4K picture first asks (warn4k) unless
 * the user chose "cast anyway". The phone pauses, a resume closure goes into resumeLocalRef, the
 * stream goes through the phone's CastProxy (unless it is a plain MP4 file the TV can fetch itself),
 * CastService keeps the phone awake, and the load result is reported through CastResultCallback.
 */
package com.md.iptv

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat
import androidx.media3.exoplayer.ExoPlayer
import com.google.android.gms.cast.MediaInfo
import com.google.android.gms.cast.MediaLoadRequestData
import com.google.android.gms.cast.framework.CastSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

fun castNow(
    player: ExoPlayer, item: Item, scope: CoroutineScope, otherDev: MutableState<LanDevice?>,
    curUrl: MutableState<String?>, castPos: MutableState<Long>, title: MutableState<String>, ctx: Context,
    resumeLocalRef: Array<() -> Unit>, casting: MutableState<Boolean>, castSession: MutableState<CastSession?>,
    warn4k: MutableState<Boolean?>, castFailed: MutableState<String?>, fromLocal: Boolean, anyway: Boolean = false
) {
    val s = castSession.value ?: return
    val rmc = s.remoteMediaClient ?: return
    val url = curUrl.value ?: return
    val f = player.videoFormat
    if (!anyway && f != null && (f.height >= 2160 || f.width >= 3840)) { warn4k.value = true; return }
    val live = item.kind == "live"
    val pos = if (fromLocal) player.currentPosition else castPos.value
    castFailed.value = null; otherDev.value = null; LanCast.stopActive()
    player.pause()
    resumeLocalRef[0] = { if (!live) player.seekTo(castPos.value); player.play() }
    scope.launch {
        try {
            val direct = url.substringBefore('?').endsWith(".mp4", true)
            val started = if (direct) CastProxy.Started(url, "video/mp4")
                else withContext(Dispatchers.IO) { startCastProxy(url, s.castDevice!!.inetAddress) }
            ContextCompat.startForegroundService(ctx, Intent(ctx, CastService::class.java))
            val info = MediaInfo.Builder(started.url).setContentType(started.mime)
                .setStreamType(if (live) MediaInfo.STREAM_TYPE_LIVE else MediaInfo.STREAM_TYPE_BUFFERED).build()
            rmc.load(MediaLoadRequestData.Builder().setMediaInfo(info).setCurrentTime(if (live) 0L else pos).setAutoplay(true).build())
                .setResultCallback(CastResultCallback(castFailed))
        } catch (e: Exception) {
            castFailed.value = e.message ?: castErrorText(null, s.castDevice?.friendlyName)
        }
    }
}
