/*
 * The Home screen: the carousel of section cards (CarouselRow), the quick list of the selected
 * card's pinned categories, the remote's Enter through KeyHook, and Back asking to exit.
 */
package com.md.iptv

import android.app.Activity
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.min
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.ui.PlayerView
import coil.compose.AsyncImage

/** One card of the Home carousel: the section it opens, its label and its artwork. */
data class HomeCard(val key: String, val label: String, val art: Int)

/**
 * Carousel order; HomeScreen indexes this list by focus position, and each key is the string
 * handed to go and used to look up the card's pins.
 */
val cards = listOf(
    HomeCard("live", "Live TV", R.drawable.home_live),
    HomeCard("vod", "Video Club", R.drawable.home_vod),
    HomeCard("guide", "TV Guide", R.drawable.home_guide),
    HomeCard("fav", "Favorites", R.drawable.home_fav),
    HomeCard("more", "More", R.drawable.home_more),
)

/**
 * Focus is held in a local state seeded from st.homeIndex, and every recomposition writes it back,
 * so coming back to Home selects the card that was last focused.
 */
@Composable
fun HomeScreen(st: AppState, go: (String) -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    /**
     * The stored index is clamped to the cards, so with five cards a saved 9 gives 4 and a
     * negative value gives 0.
     */
    val focusIdx = remember { mutableStateOf(st.homeIndex.coerceIn(0, cards.lastIndex)) }
    st.homeIndex = focusIdx.value
    val askExit = remember { mutableStateOf(false) }
    /**
     * One requester per card, in card order, so frs[focusIdx.value] is the selected card's
     * requester.
     */
    val frs = remember { cards.map { FocusRequester() } }
    /**
     * The row starts scrolled to the selected card.
     */
    val listState = rememberLazyListState(focusIdx.value)
    // Enter on a card other than Live TV and Video Club opens the selected card's section.
    val goSel = rememberUpdatedState({ go(cards[focusIdx.value].key) })
    /**
     * Keyed on Unit, so the hook is chained once each time Home enters composition; the handler
     * that was installed before is kept and handed to the disposable for when the effect leaves.
     */
    DisposableEffect(Unit) {
        val prev = KeyHook.handler
        val home = ScreenKeyHandler(st, focusIdx, askExit, goSel)
        // Home's handler sees each key first, and the earlier handler gets it only when Home
        // returns false; with no earlier handler the result is false.
        KeyHook.handler = { e -> home(e) || prev?.invoke(e) == true }
        HomeScreenKeyHookDisposable(prev)
    }
    /**
     * Reruns whenever tvMode changes and focuses the selected card only in TV mode; runCatching
     * absorbs the exception a requester throws when its card is not attached yet.
     */
    LaunchedEffect(st.tvMode) { if (st.tvMode) runCatching { frs[focusIdx.value].requestFocus() } }
    /**
     * Back does not leave Home: it only raises the exit question shown below.
     */
    BackHandler { askExit.value = true }

    Column(Modifier.fillMaxSize().background(Color(0xFF16171A)).padding(vertical = 24.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp)) {
        BoxWithConstraints(Modifier.fillMaxWidth()) {
            // For example, 600dp of width gives 372dp cards, while 1000dp gives 620dp, capped to
            // 460dp; the height is 0.6 of that, so 276dp.
            val cardW = min(maxWidth * 0.62f, 460.dp)
            // The "start" result routes to the same action as Enter; any other result is passed to
            // go unchanged.
            CarouselRow(st, focusIdx, focusIdx, cardW, cardW * 0.6f, frs, scope, listState) { r ->
                if (r == "start") goSel.value() else go(r)
            }
        }
        // "ALL" plus the selected card's pinned categories; the screen reads the pick through takeStart.
        LazyRow(contentPadding = androidx.compose.foundation.layout.PaddingValues(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // "ALL" is always first; reading focusIdx here makes the chips change as focus moves
            // between cards.
            items(listOf("ALL") + st.pins(cards[focusIdx.value].key)) { title ->
                FilterChip(selected = false, onClick = QuickListItemClick(st, title, go, focusIdx),
                    label = { Text(title) }, modifier = Modifier.tvFocus())
            }
        }
    }
    /**
     * Exit finishes the screen only when the context is an Activity; otherwise the button does
     * nothing.
     */
    if (askExit.value) AlertDialog(
        onDismissRequest = AskExitDismiss(askExit),
        title = { Text("Exit the app?") },
        confirmButton = { TextButton(onClick = { (ctx as? Activity)?.finish() }) { Text("Exit") } },
        dismissButton = { TextButton(onClick = AskExitDismiss(askExit)) { Text("Cancel") } },
    )
}

/** A fan of up to three posters from the loaded Video Club, kept in HomeCache across visits. */
@Composable
fun PosterFan(st: AppState) {
    // Recomputed only when st.vod changes: up to three non-blank logos, or, when there are none,
    // the cached ones, and the result is written back to the cache.
    val posters = remember(st.vod) {
        st.vod.map { it.logo }.filter { it.isNotBlank() }.take(3).ifEmpty { HomeCache.posters }
            .also { HomeCache.posters = it }
    }
    Box(Modifier.fillMaxSize(), Alignment.Center) {
        // Posters are offset by 46dp times (i - 1): -46, 0 and +46dp for three, so a single poster
        // sits 46dp left of center.
        posters.forEachIndexed { i, url ->
            AsyncImage(url, null, Modifier.width(70.dp).height(104.dp).offset(x = 46.dp * (i - 1)))
        }
    }
}

/** A muted preview of the last live channel while its card is selected and previews are on. */
@Composable
fun LivePreview(st: AppState, isSel: Boolean) {
    val ctx = LocalContext.current
    // The last played channel is found by the key saved under "last_live"; if no loaded live item
    // matches, nothing is shown.
    val item = st.live.firstOrNull { it.key == Store.str(ctx, "last_live") }
    if (!isSel || !st.previews || item == null) return
    // One muted player per channel key; a different last channel creates a new player.
    val player = remember(item.key) { Players.make(ctx, focus = false).apply { volume = 0f } }
    DisposableEffect(player) { LivePreviewPlayerDisposable(player) }
    // If building the stream URL fails, the preview stays blank with no message.
    LaunchedEffect(player) {
        val url = runCatching { st.portal(item.portalId).streamUrl(item) }.getOrNull()
            ?: return@LaunchedEffect
        player.setMediaItem(MediaItem.fromUri(url)); player.prepare(); player.play()
    }
    Row(Modifier.fillMaxSize()) {
        AndroidView({ PlayerView(it).apply { useController = false; this.player = player } }, Modifier.fillMaxSize())
    }
}
