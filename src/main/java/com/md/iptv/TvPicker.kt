/*
 * Shows a dialog for choosing a live channel, with a column of group names on the left and the
 * matching channels on the right, drawn by TvChannelPickerContent. The channel list comes from
 * st.live, with adult items dropped while AdultLock is closed. Favorites and the group filter are
 * derived from that list. Picking a group only changes local state, and onPick and onDismiss are
 * handed straight on to the content and the dialog.
 */
package com.md.iptv

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import kotlinx.coroutines.delay

@Composable
fun TvChannelPicker(st: AppState, onDismiss: () -> Unit, onPick: (Item) -> Unit) {
    // The lock state is a remember key below, so a different value produces a freshly filtered
    // list.
    val unlocked = AdultLock.open
    val items = remember(st.live, unlocked) { st.live.filter { unlocked || !it.isAdultItem() } }
    val favItems = remember(items, st.favs) { items.filter { it.key in st.favs } }
    // Chosen once, with no keys: the dialog opens on Favorites when any visible favourite exists,
    // otherwise on All, and later changes to favourites do not move it.
    var group by remember { mutableStateOf(if (favItems.isNotEmpty()) "Favorites" else "All") }
    // Favorites and All always lead, even when empty, followed by each distinct group name in
    // sorted order.
    val groups = remember(items, st.favs) {
        buildList {
            add("Favorites"); add("All")
            addAll(items.map { it.group }.distinct().sorted())
        }
    }
    // Capped at 400 entries, so a group of 1000 channels shows only its first 400 in st.live
    // order.
    val shown = remember(group, items, favItems) {
        when (group) { "All" -> items; "Favorites" -> favItems; else -> items.filter { it.group == group } }
            .take(400)
    }
    val firstItem = remember { FocusRequester() }
    // The 200 ms wait lets the dialog compose first, and runCatching swallows the failure if the
    // requester is not yet attached.
    LaunchedEffect(Unit) { delay(200); runCatching { firstItem.requestFocus() } }

    Dialog(onDismissRequest = onDismiss) {
        Surface(
            modifier = Modifier.fillMaxWidth(0.9f).fillMaxHeight(0.92f),
            shape = RoundedCornerShape(18.dp),
            color = MaterialTheme.colorScheme.surface,
        ) {
            Row {
                // A fixed width leaves the rest of the row to the channel column.
                LazyColumn(Modifier.width(200.dp)) {
                    items(groups, key = { it }) { g ->
                        // Adult groups can't be selected while the lock is closed.
                        val blocked = !unlocked && AdultLock.isAdultName(g)
                        // The selected group gets a yellow background with dark text, and the
                        // others get a faint white tint.
                        val sel = g == group
                        Text(g,
                            modifier = Modifier.fillMaxWidth()
                                .clip(RoundedCornerShape(8.dp))
                                .background(if (sel) Brand else Color(0x22FFFFFF))
                                .tvFocus().clickable {
                                    // A blocked group ignores the click, so the current selection
                                    // stays as it was.
                                    if (!blocked) group = g
                                }
                                .padding(horizontal = 8.dp, vertical = 8.dp),
                            color = if (sel) Color(0xFF16171A) else Color.White,
                            fontSize = 13.sp, maxLines = 1, softWrap = false,
                            overflow = TextOverflow.Ellipsis)
                    }
                }
                TvChannelPickerContent(shown, onPick, firstItem)
            }
        }
    }
}
