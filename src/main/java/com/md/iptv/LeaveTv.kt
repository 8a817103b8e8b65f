/*
 * "Keep watching on the phone" from the cast questions (4K, failure): closes them and ends the Cast
 * session, whose listener then resumes on the phone. forced (the Exit button) also clears casting
 * and plays on the phone at once, for when no session is left to answer.
 */
package com.md.iptv

import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import com.google.android.gms.cast.framework.CastContext

fun leaveTv(
    player: ExoPlayer, warn4k: MutableState<Boolean?>, casting: MutableState<Boolean>,
    castCtx: MutableState<CastContext?>, pickOther: MutableState<Boolean>, forced: Boolean
) {
    warn4k.value = null; pickOther.value = false
    castCtx.value?.sessionManager?.endCurrentSession(true)
    if (forced) { casting.value = false; player.play() }
}
