/*
 * Applies controller and resize settings to the player view whenever AndroidView runs its update.
 */
package com.md.iptv

import androidx.compose.runtime.MutableState
import androidx.media3.ui.AspectRatioFrameLayout

class PlayerVideoBoxUpdate(
    val pip: Boolean,
    val tv: Boolean,
    val item: Item,
    val fitMode: MutableState<String>
) : (TapPlayerView) -> Unit {
    /**
     * Any fitMode key not listed below falls back to RESIZE_MODE_FIT.
     */
    override fun invoke(view: TapPlayerView) {
        // Controls show only outside picture-in-picture, and on TV only for live items.
        view.useController = !pip && (!tv || item.kind == "live")
        // Forced-ratio modes fill a view that is already sized to the ratio.
        view.resizeMode = when (fitMode.value) {
            "stretch", "r43", "r169" -> AspectRatioFrameLayout.RESIZE_MODE_FILL
            "zoom" -> AspectRatioFrameLayout.RESIZE_MODE_ZOOM
            else -> AspectRatioFrameLayout.RESIZE_MODE_FIT
        }
    }
}
