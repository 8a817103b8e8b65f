/*
 * Click callback that calls leaveTv with the shared player, warn4k, casting, cast context and
 * pickOther state, passing false as the final argument.
 */
package com.md.iptv

internal class LeaveTvAction(
    private val player: androidx.media3.exoplayer.ExoPlayer,
    private val warn4k: androidx.compose.runtime.MutableState<Boolean?>,
    private val casting: androidx.compose.runtime.MutableState<Boolean>,
    private val castCtx: androidx.compose.runtime.MutableState<com.google.android.gms.cast.framework.CastContext?>,
    private val pickOther: androidx.compose.runtime.MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() {
        // LeaveTvForcedAction differs only by passing true in this position.
        leaveTv(player, warn4k, casting, castCtx, pickOther, false)
    }
}
