/*
 * Its invoke body matches LeaveTvAction exactly: it calls leaveTv with the shared player and cast
 * state, with false as the final argument.
 */
package com.md.iptv

internal class LeaveTvInCastAction(
    private val player: androidx.media3.exoplayer.ExoPlayer,
    private val warn4k: androidx.compose.runtime.MutableState<Boolean?>,
    private val casting: androidx.compose.runtime.MutableState<Boolean>,
    private val castCtx: androidx.compose.runtime.MutableState<com.google.android.gms.cast.framework.CastContext?>,
    private val pickOther: androidx.compose.runtime.MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() {
        // Unlike LeaveTvForcedAction, this passes false here.
        leaveTv(player, warn4k, casting, castCtx, pickOther, false)
    }
}
