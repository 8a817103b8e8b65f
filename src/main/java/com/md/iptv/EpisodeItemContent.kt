/*
 * Builds one show's card. It reads whether the show is expanded from the shared open set and sorts
 * its episodes. It then passes the sorted and unsorted lists, with the shared states, to
 * DownloadsCard.
 */
package com.md.iptv

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

// List item for one show: its episodes sorted by season, then episode.
@Composable
internal fun LazyItemScope.EpisodeItemContent(
    name: String,
    eps: List<SavedFile>,
    open: MutableState<Set<String>>,
    play: (Play) -> Unit,
    saved: MutableState<List<SavedFile>>,
    confirmShow: MutableState<String?>,
) {
    val isOpen = open.value.contains(name)
    // Season compares first, and episode only breaks ties, so S1E9 sorts before S2E1.
    val sorted = eps.sortedWith(compareBy(SeasonSelector, EpisodeSelector))
    Card(Modifier.fillMaxWidth()) {
        DownloadsCard(isOpen, name, sorted, open, eps, play, saved, confirmShow)
    }
}
