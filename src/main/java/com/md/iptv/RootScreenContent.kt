/*
 * Lays out the main content area: a progress bar while loading, an error line when state.error is
 * set, and then one screen chosen by the screen route. Every playable selection is stored into
 * current as a Play, so this composable only writes selection state and leaves playback to
 * whatever observes current.
 */
package com.md.iptv

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun RootScreenContent(
    pad: PaddingValues,
    state: AppState,
    screen: MutableState<String>,
    current: MutableState<Play?>,
    more: MutableState<String>,
    scope: CoroutineScope
) {
    Column(Modifier.padding(pad).fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // The progress bar and error text sit above the routed screen, so they show on every route
        // instead of replacing it.
        if (state.loading) LinearProgressIndicator(Modifier.fillMaxWidth())
        state.error?.let { Text(it, Modifier.padding(12.dp), color = Color(0xFFFF6B6B)) }
        // Any unmatched route string, including "setup", falls to MoreScreen. In TV mode the live,
        // fav and guide routes switch to their Tv variants, whose list argument becomes the
        // zapping playlist. The reload is launched in scope so it does not block composition.
        when (screen.value) {
            "live" -> if (state.tvMode) TvLiveScreen(state, state.live, "live", LivePlaylistSelect(state, current)) else LiveScreen(state, rememberLivePlay(state, current))
            "fav" -> if (state.tvMode) TvLiveScreen(state, state.favorites(), "fav", FavPlaylistSelect(state, current)) else Browser(state, state.favorites(), "fav", open = FavPlaySelect(current))
            "guide" -> if (state.tvMode) TvGuideScreen(state, GuidePlaylistSelect(state, current)) else Guide(state, ProgPlay(current))
            "vod" -> VodScreen(state, VodPlaySelect(current))
            else -> MoreScreen(state, more.value,
                MoreSelect(more),
                { scope.launch { state.reload() } },
                SetCurrentPlay(current)
            )
        }
    }
}
