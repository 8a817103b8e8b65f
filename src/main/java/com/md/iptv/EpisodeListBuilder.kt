/*
 * Builds the episode rows of a lazy list, where tapping a row plays that episode and a button
 * queues its download. The class is itself a function of LazyListScope, so it can be passed
 * directly as lazy-column content, and invoke adds one row per episode. All player, cast and error
 * state is held in shared MutableState objects that are passed unchanged to playerScreenPlayUrl,
 * so a click updates the same state the player screen reads.
 */
package com.md.iptv

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.media3.exoplayer.ExoPlayer
import com.google.android.gms.cast.framework.CastSession
import kotlinx.coroutines.CoroutineScope

/**
 * The constructor only stores its arguments; eps is never changed here, so the number of rows is
 * fixed for the life of this builder.
 */
class EpisodeListBuilder(
    private val eps: List<Episode>,
    private val item: Item,
    private val tv: Boolean,
    private val player: ExoPlayer,
    private val ctx: Context,
    private val setPlaying: (Boolean) -> Unit,
    private val curUrlState: MutableState<String?>,
    private val titleState: MutableState<String>,
    private val errState: MutableState<String?>,
    private val castingState: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val otherDevState: MutableState<LanDevice?>,
    private val castPosState: MutableState<Long>,
    private val resumeLocalRef: Array<() -> Unit>,
    private val castSessionState: MutableState<CastSession?>,
    private val warn4kState: MutableState<Boolean?>,
    private val castFailedState: MutableState<String?>,
    private val portal: Portal,
    private val fullState: MutableState<Boolean>,
) : (LazyListScope) -> Unit {
    override fun invoke(lazyColumn: LazyListScope) {
        // Rows are added by count without a key, so Compose identifies each row by its index in
        // eps.
        lazyColumn.items(eps.size) { i ->
            val ep = eps[i]
            Row(
                Modifier.fillMaxWidth().tvFocus().clickable {
                    // The second id joins item.key and the episode URL with a bar, so key "s1" and
                    // URL "u" give "s1|u" and each episode gets its own id. On TV a click also
                    // sets fullState to true.
                    playerScreenPlayUrl(item, player, ctx, setPlaying, curUrlState, titleState, errState, castingState, scope, otherDevState, castPosState, resumeLocalRef, castSessionState, warn4kState, castFailedState, portal, ep.url, item.key + "|" + ep.url, ep.title); if (tv) { fullState.value = true }
                },
                Arrangement.Start, Alignment.CenterVertically
            ) {
                // weight(1f) lets the title fill the width left over after the download button.
                Text(ep.title, Modifier.weight(1f).padding(12.dp))
                // Download a single episode to this device.
                IconButton(onClick = {
                    playerScreenQueueDownload(item, ctx, portal, ep.url, ep.title)
                }, modifier = Modifier.tvFocus()) {
                    Icon(Icons.Default.Download, "Download")
                }
            }
        }
    }
}
