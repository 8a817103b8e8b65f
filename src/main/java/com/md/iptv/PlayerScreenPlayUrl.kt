/*
 * The one "play this address" routine of the player screen. Stalker episode tokens (st|...) are
 * first exchanged for their address; then, on the main thread the player needs, the title and
 * current address are set, a movie or episode starts from the position saved under resumeKey, and
 * the stream opens on the phone.
 */
package com.md.iptv

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import com.google.android.gms.cast.framework.CastSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

fun playerScreenPlayUrl(
    item: Item,
    player: ExoPlayer,
    ctx: Context,
    setPlaying: (Boolean) -> Unit,
    curUrl: MutableState<String?>,
    title: MutableState<String>,
    err: MutableState<String?>,
    casting: MutableState<Boolean>,
    scope: CoroutineScope,
    otherDev: MutableState<LanDevice?>,
    castPos: MutableState<Long>,
    resumeLocalRef: Array<() -> Unit>,
    castSession: MutableState<CastSession?>,
    warn4k: MutableState<Boolean?>,
    castFailed: MutableState<String?>,
    portal: Portal?,
    url: String,
    resumeKey: String,
    name: String
) {
    scope.launch(Dispatchers.Main) {
        try {
            val u = if (url.startsWith("st|") && portal != null) stalkerEpisodeUrl(url, portal) else url
            title.value = name
            curUrl.value = u
            err.value = null
            // Live streams start at the live edge; anything else where it was left.
            val pos = if (item.kind == "live") 0L else Store.resume(ctx, resumeKey)
            // The media id carries resumeKey, under which PlayerDisposeEffect saves the position.
            player.setMediaItem(MediaItem.Builder().setUri(u).setMediaId(resumeKey).build(), pos)
            player.prepare()
            player.playWhenReady = true
            setPlaying(true)
        } catch (e: Exception) { err.value = Api.friendly(e.message) }
    }
}
