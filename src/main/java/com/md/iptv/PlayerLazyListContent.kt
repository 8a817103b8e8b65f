/*
 * Fills a lazy list with one clickable text row per programme, showing its formatted start time
 * and title. The player, cast and state references are not used by the rows themselves. They are
 * handed unchanged to a PlayerItemClick built for each row, which runs when that row is tapped.
 * Rows read the list by index, so the row count is taken from the list size at the moment the
 * scope is filled.
 */
package com.md.iptv

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.media3.exoplayer.ExoPlayer
import com.google.android.gms.cast.framework.CastSession
import kotlinx.coroutines.CoroutineScope

internal class PlayerLazyListContent(
    private val list: List<Prog>,
    private val replay: MutableState<List<Prog>>,
    private val portal: Portal,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val item: Item,
    private val player: ExoPlayer,
    private val context: Context,
    private val setPlaying: (Boolean) -> Unit,
    private val curUrl: MutableState<String?>,
    private val title: MutableState<String>,
    private val err: MutableState<String?>,
    private val casting: MutableState<Boolean>,
    private val otherDev: MutableState<LanDevice?>,
    private val castPos: MutableState<Long>,
    private val resumeLocalRef: Array<() -> Unit>,
    private val castSession: MutableState<CastSession?>,
    private val warn4k: MutableState<Boolean?>,
    private val castFailed: MutableState<String?>
) : (LazyListScope) -> Unit {
    override fun invoke(listScope: LazyListScope) {
        // A null key makes the lazy list identify rows by position, so any per-row state follows
        // the index rather than the programme if the list is reordered.
        listScope.items(
            count = list.size,
            key = null,
            // no per-item content type
            contentType = PlayerItemContentType({ null }, list)
        ) { idx ->
            val p = list[idx]
            // The row text is the formatted start, two spaces, then the title. Padding is applied
            // after clickable, so the padded area is part of the tappable area.
            Text(
                fmtDayTime(p.start) + "  " + p.title,
                Modifier
                    .fillMaxWidth()
                    .tvFocus()
                    .clickable(onClick = PlayerItemClick(p, replay, portal, scope, item, player, context, setPlaying, curUrl, title, err, casting, otherDev, castPos, resumeLocalRef, castSession, warn4k, castFailed))
                    .padding(10.dp))
        }
    }
}
