/*
 * Composable Exit text button that, when clicked, calls leaveTv through LeaveTvForcedAction with
 * true as its final argument, using the given player and cast state.
 */
package com.md.iptv

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.media3.exoplayer.ExoPlayer
import com.google.android.gms.cast.framework.CastContext

@Composable
fun LeaveTvButton(
    player: ExoPlayer,
    warn4k: MutableState<Boolean?>,
    casting: MutableState<Boolean>,
    castCtx: MutableState<CastContext?>,
    pickOther: MutableState<Boolean>
) {
    TextButton(
        onClick = LeaveTvForcedAction(player, warn4k, casting, castCtx, pickOther),
        modifier = Modifier.tvFocus(),
        content = { Text("Exit") }
    )
}
