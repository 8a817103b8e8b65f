/*
 * Renders a TV-style detail screen for one catalog item, with a poster on the left and a
 * scrollable column of metadata, action buttons and credits on the right. Shortly after an item
 * appears, focus moves to the Play button so a remote can act on it straight away. Favorite status
 * is read from and toggled on the shared AppState. Non-series items can also be queued for
 * download, and their stream URL is resolved later through the item's portal.
 */
package com.md.iptv

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

@Composable
internal fun TvDetail(state: AppState, item: Item, onPlay: () -> Unit) {
    // Remembered so the same requester stays attached to the Play button across recompositions.
    val playFocus = remember { FocusRequester() }
    // Keyed on item.key, so focus is requested again only when a different item is shown. The
    // delay gives the button time to attach the requester, and runCatching absorbs the exception
    // requestFocus throws if it has not attached yet.
    LaunchedEffect(item.key) {
        delay(150)
        runCatching { playFocus.requestFocus() }
    }
    Row(Modifier.fillMaxSize().padding(24.dp), horizontalArrangement = Arrangement.spacedBy(24.dp), verticalAlignment = Alignment.Top) {
        // With full height and a 0.68 ratio, a 500dp-tall poster is 340dp wide.
        Poster(item.logo, Modifier.fillMaxHeight().aspectRatio(0.68f), true)
        // weight(1f) gives this column whatever width the poster and spacing leave, and scrolling
        // keeps long descriptions reachable.
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(item.name, fontSize = 22.sp, fontWeight = FontWeight.SemiBold)
            // Blank duration or rating is dropped before its suffix is added, and the second
            // filter removes a blank year. For example, year "2019", dur "120" and rating "" give
            // "2019   |   120 min".
            val meta = listOf(item.year, item.dur.takeIf { it.isNotBlank() }?.let { "$it min" }, item.rating.takeIf { it.isNotBlank() }?.let { "Rating $it" })
                .filterNotNull().filter { it.isNotBlank() }.joinToString("   |   ")
            if (meta.isNotBlank()) Text(meta, color = Brand, fontSize = 14.sp)

            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                Button(onClick = onPlay, modifier = Modifier.focusRequester(playFocus).tvFocus()) {
                    Icon(Icons.Default.PlayArrow, null)
                    Spacer(Modifier.width(4.dp))
                    // Both kinds use the same onPlay callback; only the label differs for series.
                    Text(if (item.kind == "series") "Episodes" else "Play")
                }
                OutlinedButton(onClick = { state.toggleFav(item) }, modifier = Modifier.tvFocus()) {
                    // The icon and the label each check state.favs by item.key.
                    Icon(if (state.favs.contains(item.key)) Icons.Default.Favorite else Icons.Default.FavoriteBorder, null, tint = Color(0xFFFF5C7A))
                    Spacer(Modifier.width(4.dp))
                    Text(if (state.favs.contains(item.key)) "In favorites" else "Favorite")
                }
                if (item.kind != "series") {
                    // Composition locals can only be read during composition, so the context is
                    // captured here for use inside onClick.
                    val dlContext = LocalContext.current
                    val scope = rememberCoroutineScope()
                    // urlIn is empty and sid and eid are zero. The real address comes from the
                    // resolve lambda, which asks the item's portal for its stream URL when HlsDl
                    // calls it, and the Toast shows whatever message enqueue returns.
                    OutlinedButton(onClick = {
                        val portal = state.portal(item.portalId)
                        val msg = HlsDl.enqueue(
                            context = dlContext,
                            title = item.name,
                            urlIn = "",
                            sid = 0,
                            eid = 0,
                            logo = item.logo,
                            resolve = { portal.streamUrl(item) }
                        )
                        Toast.makeText(dlContext, msg, Toast.LENGTH_LONG).show()
                    }, modifier = Modifier.tvFocus()) { Text("Download") }
                }
            }
            // Each credit line appears only when its field is non-blank, and the cast list is
            // capped at three lines with an ellipsis.
            if (item.group.isNotBlank()) Text("Genre: ${item.group}", color = Color.White.copy(alpha = .85f), fontSize = 14.sp)
            if (item.director.isNotBlank()) Text("Director: ${item.director}", color = Color.White.copy(alpha = .85f), fontSize = 14.sp)
            if (item.actors.isNotBlank()) Text("Cast: ${item.actors}", color = Color.White.copy(alpha = .85f), fontSize = 14.sp, maxLines = 3, overflow = TextOverflow.Ellipsis)
            if (item.desc.isNotBlank()) Text(item.desc, fontSize = 14.sp)
        }
    }
}
