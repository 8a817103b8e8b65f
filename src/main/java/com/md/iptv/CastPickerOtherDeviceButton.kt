/*
 * Renders an "Other device" text button only while otherDev holds a device, and on press hands all
 * the player and cast state it was built with to a CastPickerOtherDeviceClick. The class is itself a
 * composable lambda with no state of its own, so it can stand in for a content block and only
 * forwards the shared MutableState holders.
 */
package com.md.iptv

import android.content.Context
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.media3.exoplayer.ExoPlayer
import com.google.android.gms.cast.framework.CastSession
import kotlinx.coroutines.CoroutineScope

class CastPickerOtherDeviceButton(
    val otherDev: MutableState<LanDevice?>,
    val pickOther: MutableState<Boolean>,
    val scope: CoroutineScope,
    val castPos: MutableState<Long>,
    val ctx: Context,
    val item: Item,
    val play: Play,
    val player: ExoPlayer?,
    val setPlaying: (Boolean) -> Unit,
    val casting: MutableState<Boolean>,
    val curUrl: MutableState<String?>,
    val leaving: MutableState<Boolean>,
    val title: MutableState<String>,
    val err: MutableState<String?>,
    val resumeLocalRef: Array<() -> Unit>,
    val castSession: MutableState<CastSession?>,
    val warn4k: MutableState<Boolean?>,
    val castFailed: MutableState<String?>,
    val portal: Portal?
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // A null otherDev emits nothing, so the button disappears instead of showing disabled; the
        // click object is rebuilt on every recomposition.
        if (otherDev.value != null) TextButton(onClick = CastPickerOtherDeviceClick(pickOther, scope, otherDev, castPos, ctx, item, play, player, setPlaying, casting, curUrl, leaving, title, err, resumeLocalRef, castSession, warn4k, castFailed, portal), modifier = Modifier.tvFocus(), content = { Text("Other device") })
    }
}
