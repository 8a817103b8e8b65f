/*
 * Resolves a playable URL for one item and starts it on the player at index, muting it unless
 * index equals the shared audio selection.
 */
package com.md.iptv

import androidx.compose.runtime.MutableState
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer

internal class MultiViewPrepare(
    private val portal: Portal?,
    private val item: Item,
    private val players: List<ExoPlayer>,
    private val index: Int,
    private val audio: MutableState<Int>,
) : suspend () -> Unit {
    override suspend fun invoke() {
        // A failed lookup returns early and leaves the player untouched; a null portal plays the
        // item's stored URL.
        val url = try { if (portal == null) item.url else playable(portal, item) } catch (_: Exception) { return }
        try {
            players[index].volume = if (index == audio.value) 1f else 0f
            players[index].setMediaItem(MediaItem.fromUri(url)); players[index].prepare(); players[index].playWhenReady = true
        } catch (_: Exception) {}
    }
}
