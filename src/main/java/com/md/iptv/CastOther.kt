/*
 * Moves the current stream to a LAN TV (DLNA or AirPlay) picked in DeviceListContent: the phone
 * pauses, a resume closure goes into resumeLocalRef, the TV is handed the stream through the
 * phone's proxy (startLanProxy + playOnLan, off the main thread) and CastService keeps the phone
 * awake. A failure says why and plays on the phone again.
 */
package com.md.iptv

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

fun castOther(
    item: Item, player: ExoPlayer, scope: CoroutineScope, curUrl: MutableState<String?>, castPos: MutableState<Long>,
    title: MutableState<String>, ctx: Context, resumeLocalRef: Array<() -> Unit>, otherDev: MutableState<LanDevice?>,
    casting: MutableState<Boolean>, d: LanDevice, fromLocal: Boolean
) {
    val url = curUrl.value ?: return
    val live = item.kind == "live"
    val pos = if (live) 0L else if (fromLocal) player.currentPosition else castPos.value
    player.pause()
    resumeLocalRef[0] = { if (!live) player.seekTo(castPos.value); player.play() }
    scope.launch {
        try {
            withContext(Dispatchers.IO) { playOnLan(d, startLanProxy(url, d), title.value, pos) }
            ContextCompat.startForegroundService(ctx, Intent(ctx, CastService::class.java))
        } catch (e: Exception) {
            CastProxy.stop()
            toast(ctx, "${d.name} did not take the stream: ${e.message}")
            otherDev.value = null; casting.value = false; resumeLocalRef[0] = PlayerResumeLocalRefNoOp
            player.play()
        }
    }
}
