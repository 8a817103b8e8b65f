/*
 * Fills a lazy list with up to 100 live items whose names contain the query, hiding adult items
 * unless AdultLock is open. Clicking a row puts that item in the slot being picked, clears picking
 * and starts playback on the matching player in a coroutine; a failed address lookup stops that
 * player and shows the tile's error.
 */
package com.md.iptv

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SearchResults(
    private val st: AppState,
    private val query: MutableState<String>,
    private val slots: SnapshotStateList<Item>,
    private val coroutineScope: CoroutineScope,
    private val picking: MutableState<Int>,
    private val players: List<ExoPlayer>,
    private val errs: SnapshotStateList<String?>,
) : (LazyListScope) -> Unit {
    override fun invoke(list: LazyListScope) { st.live.filter {
        // The match ignores case, and an empty query matches every name.
        it.name.contains(query.value, ignoreCase = true) &&
            (AdultLock.open || !it.isAdultItem())
    }.take(100).let { filtered ->
        list.items(filtered) { item ->
            Text(item.name, Modifier.fillMaxWidth().tvFocus().clickable {
                // Picking must hold a valid slot index here, so it is read into i before being
                // reset to -1.
                val i = picking.value; picking.value = -1; slots[i] = item
                val portal = st.portal(item.portalId); coroutineScope.launch {
                    // Unlike MultiViewPrepare, only player 0 gets sound here; a failed URL lookup
                    // stops the tile's old channel and says so on the tile.
                    val url = try { if (portal == null) item.url else playable(portal, item) } catch (_: Exception) {
                        players[i].stop(); errs[i] = "This channel could not be played"; return@launch
                    }
                    try {
                        players[i].volume = if (i == 0) 1f else 0f
                        players[i].setMediaItem(MediaItem.fromUri(url)); players[i].prepare(); players[i].playWhenReady = true
                    } catch (_: Exception) {}
                } }.padding(10.dp), maxLines = 1)
        }
    } }
}
