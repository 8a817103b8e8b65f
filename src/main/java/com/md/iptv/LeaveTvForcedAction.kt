/*
 * Same callback shape as LeaveTvAction, but it calls leaveTv with true as the last argument.
 * LeaveTvButton uses it as the Exit button's click handler.
 */
package com.md.iptv

internal class LeaveTvForcedAction(
    private val player: androidx.media3.exoplayer.ExoPlayer,
    private val warn4k: androidx.compose.runtime.MutableState<Boolean?>,
    private val casting: androidx.compose.runtime.MutableState<Boolean>,
    private val castCtx: androidx.compose.runtime.MutableState<com.google.android.gms.cast.framework.CastContext?>,
    private val pickOther: androidx.compose.runtime.MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() {
        leaveTv(player, warn4k, casting, castCtx, pickOther, true)
    }
}
