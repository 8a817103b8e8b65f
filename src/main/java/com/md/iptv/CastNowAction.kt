/*
 * Click callback that starts casting the current item by calling castNow with the player, the
 * item, the cast state holders and the context. It first clears warn4k, then passes fromLocal and
 * a fixed true as the last two arguments. resumeLocalRef is an array, so castNow receives a
 * shared, mutable slot for a resume callback rather than a copy.
 */
package com.md.iptv

import com.google.android.gms.cast.framework.CastSession

internal class CastNowAction(
    private val fromLocal: Boolean,
    private val warn4k: androidx.compose.runtime.MutableState<Boolean?>,
    private val player: androidx.media3.exoplayer.ExoPlayer,
    private val item: Item,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val otherDev: androidx.compose.runtime.MutableState<LanDevice?>,
    private val curUrl: androidx.compose.runtime.MutableState<String?>,
    private val castPos: androidx.compose.runtime.MutableState<Long>,
    private val title: androidx.compose.runtime.MutableState<String>,
    private val ctx: android.content.Context,
    private val resumeLocalRef: Array<() -> Unit>,
    private val casting: androidx.compose.runtime.MutableState<Boolean>,
    private val castSession: androidx.compose.runtime.MutableState<CastSession?>,
    private val castFailed: androidx.compose.runtime.MutableState<String?>,
) : Function0<Unit> {
    override fun invoke() {
        // Clearing warn4k to null first means castNow, which also receives warn4k, sees that state
        // reset, whether it held true or false before.
        warn4k.value = null
        castNow(
            player, item, scope, otherDev, curUrl, castPos, title, ctx, resumeLocalRef, casting, castSession, warn4k, castFailed, fromLocal, true
        )
    }
}
