/*
 * Draws one saved file, picked by index from items, as a card holding a single clickable row.
 * Clicking the row and pressing the play button do the same thing: both pass the file and the play
 * callback to playDownloadsFile. The delete button removes the file through HlsDl.delete and
 * then writes a shorter list into savedState. Because savedState is a MutableState, that write
 * lets Compose redraw whatever reads it.
 */
package com.md.iptv

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

// List item for one saved file: poster, title, size, play and delete buttons.
class DownloadsSavedItemContent(
    private val items: List<SavedFile>,
    private val play: (Play) -> Unit,
    private val savedState: MutableState<List<SavedFile>>
) {

    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        val f = items[index]
        Card(modifier = Modifier.fillMaxWidth()) {
            // clickable comes before padding in the chain, so the 12 dp padding lies inside the
            // clickable area and a click anywhere in the row counts.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .tvFocus()
                    .clickable { playDownloadsFile(play, f) }
                    .padding(12.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The fixed 56 by 80 dp poster, followed by the 12 dp spacer, makes the text
                // column start at the same x position in every row.
                Poster(
                    f.poster,
                    Modifier
                        .width(56.dp)
                        .height(80.dp)
                )
                Spacer(modifier = Modifier.width(12.dp))
                // weight(1f) gives the text column all the width left over after the poster, the
                // spacer and the two buttons, which pushes the buttons to the end of the row.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // Titles longer than two lines end in an ellipsis, so each row stays a bounded
                    // height.
                    Text(
                        text = f.title,
                        fontWeight = FontWeight.SemiBold,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 2
                    )
                    Text(
                        text = formatSize(f.size),
                        style = MaterialTheme.typography.bodySmall,
                        color = Color.Gray
                    )
                }
                IconButton(
                    onClick = { playDownloadsFile(play, f) },
                    modifier = Modifier.tvFocus()
                ) {
                    Icon(Icons.Default.PlayArrow, contentDescription = null)
                }
                // The file is deleted before the state changes. minus builds a new list without
                // the first element equal to f, and assigning that list to the MutableState
                // triggers recomposition.
                IconButton(
                    onClick = {
                        HlsDl.delete(f.file)
                        savedState.value = savedState.value - f
                    },
                    modifier = Modifier.tvFocus()
                ) {
                    Icon(Icons.Default.Delete, contentDescription = null)
                }
            }
        }
    }
}
