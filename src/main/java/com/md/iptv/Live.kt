/*
 * Shows the live-channel screen in one of two modes. With previews off it hands everything to
 * Browser, which opens channels directly. With previews on, a tap in Browser only sets the
 * remembered selection. That change restarts a LaunchedEffect, which resolves a playable address,
 * loads it into the player and then fetches up to five upcoming programmes. The pane reads the
 * same selection, error and schedule state, and sits beside or above the list depending on whether
 * the screen is wider than tall.
 */
package com.md.iptv

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import kotlinx.coroutines.CancellationException

private val Rounded10 = RoundedCornerShape(10.dp)

/** Live: a plain channel list by default; with Preview ON, a side-by-side
 *  "live TV inside the app" — channels on the left, the picked channel
 *  playing on the right (landscape) or on top (portrait). Only the one
 *  actually-picked channel ever plays any live video.
 *
 *  Full screen is never opened automatically — it always takes a tap, on
 *  the mini player or, in the plain list, opening the channel itself. */
@Composable fun LiveScreen(st: AppState, open: (Item) -> Unit) {
    // The early return means that with previews off no player is obtained and no effects are
    // registered.
    if (!st.previews) {                       // Preview OFF → plain list
        Browser(st, st.live, "live", null, open)
        return
    }
    val ctx = LocalContext.current
    // remember keeps the same player object across recompositions instead of asking Players.main
    // again each time.
    val player = remember { Players.main(ctx) }   // one shared engine
    var sel by remember { mutableStateOf<Item?>(null) }
    var upcoming by remember { mutableStateOf<List<Prog>>(emptyList()) }
    var err by remember { mutableStateOf<String?>(null) }
    // Set only once media has been loaded here. The dispose step uses it, so leaving the screen
    // without ever picking a channel leaves the player untouched.
    var started by remember { mutableStateOf(false) }
    // Orientation is only used here to lay the preview out side-by-side (wide
    // screen) or stacked (portrait) — not to auto-jump into full screen.
    val wide = LocalConfiguration.current.run { screenWidthDp > screenHeightDp }

    /* Preview start — reruns whenever the picked channel changes; a newer
     * pick cancels the one still being resolved. */
    LaunchedEffect(sel) {
        // The initial null selection does nothing, so nothing plays until a channel is tapped.
        val ch = sel ?: return@LaunchedEffect
        // Clears the previous channel's error and schedule so they are not shown under the new
        // pick while it resolves.
        err = null; upcoming = emptyList()
        // An unknown portal stops the previous channel's preview and ends the effect quietly, with
        // no error and an empty schedule.
        val p = st.portal(ch.portalId) ?: run { if (started) player.stop(); return@LaunchedEffect }
        try {
            // If the selection changes while this is still resolving, the effect is cancelled. The
            // CancellationException is rethrown below so a superseded pick is never shown as an
            // error.
            val u = playable(p, ch)
            // Make the preview audible and switch the player to small-window
            // video mode.
            player.volume = 1f; Players.smallPicture(player)
            player.setMediaItem(MediaItem.fromUri(u))
            player.prepare(); player.playWhenReady = true
            started = true
            Store.putStr(ctx, "last_live", ch.key)
        } catch(e: CancellationException) { throw e } catch(e: Exception) {
            // The previous channel stops, so it does not go on playing under this one's name.
            if (started) player.stop(); err = Api.friendly(e.message)
        }
        // The schedule has its own try, so a playback failure still shows what's next, and a
        // schedule failure just leaves the list empty.
        try {
            val now = System.currentTimeMillis()/1000
            // Both values are in seconds, and shows are kept while their end is still ahead, so
            // the current show counts. With now=1000, a show ending at 1200 stays and one ending
            // at 900 is dropped.
            upcoming = programs(ch, p).filter{ it.end > now }.take(5)  // "what's next"
        } catch(e: CancellationException) { throw e } catch(_: Exception) { upcoming = emptyList() }
    }
    // Keyed on Unit, so this runs only when the screen leaves composition, reading started at that
    // moment.
    DisposableEffect(Unit) { onDispose { if (started) { player.stop(); player.clearMediaItems() } } }

    // The picked-channel pane: the live video (or a prompt when nothing's
    // picked yet) plus a header with a quick favorite toggle and what's next.
    val pane: @Composable ColumnScope.(Modifier) -> Unit = { mod ->
        Box(mod.fillMaxWidth().aspectRatio(16f/9f).clip(Rounded10).background(Color.Black),
            contentAlignment = Alignment.Center) {
            // Copying sel into a local lets the null check smart-cast it for the branch below.
            val ch = sel
            if (ch == null) {
                Text("Tap a channel to preview it here", color = Color.Gray, fontSize = 13.sp)
            } else {
                // The built-in controller is turned off, so taps reach the overlay placed after
                // this view.
                AndroidView(factory = { c -> PlayerView(c).apply { this.player = player; useController = false } },
                    modifier = Modifier.fillMaxSize())
                // Transparent overlay over the video: a tap opens the channel.
                Box(Modifier.matchParentSize().clickable { sel?.let(open) })
                // Only a visual hint; it has no click handler of its own.
                Icon(Icons.Default.Fullscreen, "Full screen", tint = Color.White,
                    modifier = Modifier.align(Alignment.BottomEnd).padding(6.dp)
                        .background(Color(0x88000000), RoundedCornerShape(8.dp)).padding(4.dp))
            }
        }
        sel?.let { s -> Row(Modifier.fillMaxWidth().padding(top=6.dp), verticalAlignment = Alignment.CenterVertically) {
            // The channel number and two spaces are prefixed only when the number is not blank.
            Text((if (s.num.isNotBlank()) "${s.num}  " else "") + s.name, fontWeight = FontWeight.SemiBold,
                maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
            IconButton({ st.toggleFav(s) }, Modifier.tvFocus()) {
                // The heart is drawn from st.favs, so it follows whatever toggleFav changes there.
                Icon(if (s.key in st.favs) Icons.Default.Favorite else Icons.Default.FavoriteBorder,
                    "Favorite", tint = Color(0xFFFF5C7A))
            }
        }
            err?.let { Text(it, color = Color(0xFFFF6B6B), fontSize = 12.sp) }
            // Wide layouts show all five fetched entries, portrait shows at most three.
            for (p in upcoming.take(if (wide) 5 else 3))
                Text(fmtTime(p.start) + " - " + p.title.ifBlank { "No details available" },
                    color = Color.White.copy(0.85f), fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }

    if (wide) {   // landscape/tablet: channels left, picked channel right
        Row(Modifier.fillMaxSize(), Arrangement.Start, Alignment.Top) {
            // The 1.25 to 1 weights give the list about 56% of the width.
            Column(Modifier.weight(1.25f).fillMaxHeight()) {
                // A tap here only changes the selection, which restarts the preview effect.
                // Passing the selected key lets Browser mark the current channel.
                Browser(st, st.live, "live", sel?.key) { sel = it }
            }
            Column(Modifier.weight(1f).fillMaxHeight().padding(horizontal = 12.dp, vertical = 8.dp)) {
                pane(Modifier)
            }
        }
    } else {      // portrait: picked channel on top, channels below it
        Column(Modifier.fillMaxSize()) {
            // Capping the width at 460dp keeps the 16:9 box at most about 259dp tall, leaving room
            // for the list below.
            Column(Modifier.padding(horizontal = 12.dp, vertical = 6.dp).widthIn(max = 460.dp).align(Alignment.CenterHorizontally)) {
                pane(Modifier)
            }
            // weight(1f) gives the list all the height the pane leaves over.
            Column(Modifier.weight(1f)) {
                Browser(st, st.live, "live", sel?.key) { sel = it }
            }
        }
    }
}
