/*
 * Draws the root screen's bottom navigation bar from five fixed screen keys, each paired with a
 * label and an icon. An item is selected when its key equals the shared screen state. Its click
 * handler is a MenuItemAction built from that key and the screen and more states, so clicks change
 * state that the caller owns.
 */
package com.md.iptv

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarViewDay
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.LiveTv
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material.icons.filled.VideoLibrary
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

// Bottom navigation bar of the root screen; not shown in TV mode.
@Composable
internal fun RootContentBar(
    st: AppState,
    screen: MutableState<String>,
    more: MutableState<String>,
) {
    if (!st.tvMode) {
        NavigationBar {
            // These keys must match the values stored in screen; any value outside these five
            // leaves every item unselected.
            val bars = listOf(Triple("live", "Live TV", Icons.Default.LiveTv), Triple("vod", "Video Club", Icons.Default.VideoLibrary), Triple("guide", "TV Guide", Icons.Default.CalendarViewDay), Triple("fav", "Favorites", Icons.Default.Favorite), Triple("more", "More", Icons.Default.MoreHoriz))
            for ((key, label, icon) in bars) {
                // The match is exact string equality, so a screen value of "live" marks only the
                // Live TV item.
                val selected = screen.value == key
                // Click handler is remembered per screen key.
                val onClick = remember(key) { MenuItemAction(key, more, screen) }
                NavigationBarItem(
                    selected = selected,
                    onClick = onClick,
                    icon = { Icon(icon, contentDescription = label) },
                    label = { Text(label) },
                )
            }
        }
    }
}
