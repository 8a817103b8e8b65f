/*
 * Brings playback back to the phone after a cast ends: clears the cast state, stops the proxy and
 * CastService, and (unless the player is being left) runs the resume closure that castNow or
 * castOther left in resumeLocalRef, which continues at castPos.
 */
package com.md.iptv

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import com.google.android.gms.cast.framework.CastSession
import kotlinx.coroutines.CoroutineScope

fun resumeLocal(
    ctx: Context, item: Item, play: Play, player: ExoPlayer?, setPlaying: (Boolean) -> Unit, casting: MutableState<Boolean>,
    curUrl: MutableState<String?>, leaving: MutableState<Boolean>, title: MutableState<String>, err: MutableState<String?>,
    scope: CoroutineScope, otherDev: MutableState<LanDevice?>, castPos: MutableState<Long>, resumeLocalRef: Array<() -> Unit>,
    castSession: MutableState<CastSession?>, warn4k: MutableState<Boolean?>, castFailed: MutableState<String?>, portal: Portal?
) {
    casting.value = false; otherDev.value = null; castSession.value = null; warn4k.value = null; castFailed.value = null
    CastProxy.stop()
    ctx.stopService(Intent(ctx, CastService::class.java))
    val resume = resumeLocalRef[0]
    resumeLocalRef[0] = PlayerResumeLocalRefNoOp
    if (leaving.value) return
    resume()
    setPlaying(true)
}
