/*
 * Places the player's video inside a BoxWithConstraints, sizing it from the current fit mode.
 * PlayerVideoBoxFactory creates the view once, and PlayerVideoBoxUpdate reapplies controller and
 * resize settings on each update pass.
 */
package com.md.iptv

import android.content.Context
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.exoplayer.ExoPlayer

class PlayerVideoBox(
    val pip: Boolean,
    val tv: Boolean,
    val item: Item,
    val fitMode: MutableState<String>,
    val full: MutableState<Boolean>,
    val ctx: Context,
    val player: ExoPlayer,
    val ctlOn: MutableState<Boolean>
) : @Composable (BoxWithConstraintsScope) -> Unit {
    @Composable
    override fun invoke(box: BoxWithConstraintsScope) {
        // A forced ratio sizes the video to the largest box of that ratio that fits.
        FitMode.fromKey(fitMode.value).forcedRatio.let { r -> Modifier.then(if (r == null) Modifier.fillMaxSize() else Modifier.size(box.maxWidth.coerceAtMost(box.maxHeight * r), box.maxWidth.coerceAtMost(box.maxHeight * r) / r)) }.let { vm -> AndroidView(factory = PlayerVideoBoxFactory(full, ctx, fitMode, player, ctlOn), modifier = vm, update = remember(pip, tv, item) { PlayerVideoBoxUpdate(pip, tv, item, fitMode) }) }
    }

}
