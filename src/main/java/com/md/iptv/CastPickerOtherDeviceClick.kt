/*
 * "Other device" while a LAN TV plays: closes the picker, reads the TV's position into castPos and
 * stops it (off the main thread), then resumes on the phone from there.
 */
package com.md.iptv

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import com.google.android.gms.cast.framework.CastSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CastPickerOtherDeviceClick(
    val pickOther: MutableState<Boolean>, val scope: CoroutineScope, val otherDev: MutableState<LanDevice?>,
    val castPos: MutableState<Long>, val ctx: Context, val item: Item, val play: Play, val player: ExoPlayer?,
    val setPlaying: (Boolean) -> Unit, val casting: MutableState<Boolean>, val curUrl: MutableState<String?>,
    val leaving: MutableState<Boolean>, val title: MutableState<String>, val err: MutableState<String?>,
    val resumeLocalRef: Array<() -> Unit>, val castSession: MutableState<CastSession?>,
    val warn4k: MutableState<Boolean?>, val castFailed: MutableState<String?>, val portal: Portal?
) : () -> Unit {
    override fun invoke() {
        pickOther.value = false
        val d = otherDev.value ?: return
        scope.launch {
            runCatching { withContext(Dispatchers.IO) { PlayerStopOtherCoroutine(d, castPos)(this) } }
            resumeLocal(ctx, item, play, player, setPlaying, casting, curUrl, leaving, title, err, scope, otherDev,
                castPos, resumeLocalRef, castSession, warn4k, castFailed, portal)
        }
    }
}
