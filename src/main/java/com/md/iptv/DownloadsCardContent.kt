/*
 * Renders one collapsible card for a group of saved episodes. Clicking the header adds or removes
 * the group name in the shared open set, and that set decides whether the card is expanded. When
 * expanded, the card lists the sorted files by season. Each row plays its file or deletes it from
 * disk and from the saved list. A final button only stores the group name in confirmShow.
 */
package com.md.iptv

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

// Card content for one saved series group: header row with poster and totals,
// and when expanded the episodes grouped by season plus a delete-series button.
@Composable
internal fun DownloadsCard(
    isOpen: Boolean,
    name: String,
    sorted: List<SavedFile>,
    open: MutableState<Set<String>>,
    eps: List<SavedFile>,
    play: (Play) -> Unit,
    saved: MutableState<List<SavedFile>>,
    confirmShow: MutableState<String?>,
) {
    Column {
            // The remember is keyed on isOpen and name, so the lambda is rebuilt whenever the card
            // flips state. A stale isOpen would keep adding the name instead of removing it. Cards
            // with equal names share one expansion entry.
            val toggle = remember(isOpen, name) { { open.value = if (isOpen) open.value - name else open.value + name } }
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth().tvFocus().clickable(onClick = toggle).padding(12.dp)) {
                // This takes the first episode that has a non-blank poster, or an empty string
                // when none does.
                val poster = eps.firstOrNull { it.poster.isNotBlank() }?.poster ?: ""
                Poster(poster, Modifier.width(56.dp).height(80.dp))
                Spacer(Modifier.width(12.dp))
                // The count is pluralised by size, so one file shows "1 episode" and three show "3
                // episodes". The size is the sum of every file in eps.
                Column(Modifier.weight(1f)) { Text(name, fontWeight = FontWeight.SemiBold, maxLines = 2, overflow = TextOverflow.Ellipsis); Text("${eps.size} episode${if (eps.size==1) "" else "s"}  |  ${formatSize(eps.sumOf { it.size })}", style = MaterialTheme.typography.bodySmall, color = Color.Gray)
                }
                Icon(if (isOpen) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore, null)
            }
            // Only the header uses eps; the expanded list below is built from sorted.
            if (isOpen) {
                    // groupBy keeps seasons in the order they first appear and keeps file order
                    // inside each season, so the order of sorted sets the display order. A season
                    // of zero or less is headed "Episodes".
                    sorted.groupBy { it.season }.forEach { (season, sEps) ->
                        Text(if (season > 0) "Season $season" else "Episodes", modifier = Modifier.padding(start = 12.dp, top = 6.dp), style = MaterialTheme.typography.labelLarge, color = Color.Gray)
                        sEps.forEach { sf ->
                            Row(modifier = Modifier.fillMaxWidth().tvFocus().clickable(onClick = PlayEpisodeAction(sf, play)).padding(12.dp, 6.dp), verticalAlignment = Alignment.CenterVertically) {
                                Icon(Icons.Filled.PlayArrow, null)
                                Spacer(Modifier.width(8.dp))
                                Column(Modifier.weight(1f)) {
                                    // The number prefix appears only for episodes above zero, and
                                    // a blank label falls back to the title. For example, episode
                                    // 3 with a blank label and title "Pilot" shows "3. Pilot".
                                    Text("${if (sf.episode > 0) "${sf.episode}. " else ""}${sf.label.ifBlank { sf.title }}", maxLines = 2, overflow = TextOverflow.Ellipsis)
                                    Text(formatSize(sf.size), style = MaterialTheme.typography.bodySmall, color = Color.Gray)
                                }
                                // The file is deleted from disk, then the first equal entry is
                                // removed from saved, which recomposes the list.
                                IconButton(onClick = DeleteFileAction(sf, saved), modifier = Modifier.tvFocus()) {
                                    Icon(Icons.Filled.Delete, LangStrLocal("delete"))
                                }
                            }
                        }
                    }
                    // This button deletes nothing itself; it only writes the group name into
                    // confirmShow.
                    val askDelete = remember(name) { { confirmShow.value = name } }
                    TextButton(onClick = askDelete, modifier = Modifier.padding(start = 4.dp).tvFocus()) {
                        Text(LangStrLocal("delete_file"), color = Color(0xFFFF0000))
                    }
            }
    }
}
