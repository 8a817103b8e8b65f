/*
 * The More section: a grid of menu tiles, and by the more value the page it opens (Setup,
 * Settings, Search, Multi View, Downloads).
 */
package com.md.iptv

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Each tile's key is passed to onMore and is the same string MoreScreen's branches match.
 */
private val moreTiles = listOf(
    Triple("setup", "Setup", Icons.Default.Tune),
    Triple("settings", "Settings", Icons.Default.Settings),
    Triple("search", "Search", Icons.Default.Search),
    Triple("multi", "Multi View", Icons.Default.GridView),
    Triple("downloads", "Downloads", Icons.Default.Download),
)

@Composable
fun MoreScreen(state: AppState, more: String, onMore: (String) -> Unit, onReload: () -> Unit, onPlay: (Play) -> Unit) {
    // Any value without a page of its own, the empty string included, shows the tile grid instead;
    // each column is at least 104dp wide, so 400dp less 32dp of padding fits 3 columns (3 × 104 +
    // 2 × 12 = 336).
    when (more) {
        "setup" -> SetupScreen(state, onReload)
        "settings" -> SettingsScreen(state)
        "search" -> GlobalSearchSection(state, onPlay)
        "multi" -> MultiViewScreen(state, onPlay)
        "downloads" -> DownloadsScreen(state, onPlay)
        else -> LazyVerticalGrid(GridCells.Adaptive(104.dp), contentPadding = PaddingValues(16.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // Each Triple is destructured into the tile's key, label and icon.
            items(moreTiles) { (key, label, icon) ->
                Card(onClick = { onMore(key) }, modifier = Modifier.tvFocus()) {
                    // Icon and label are stacked and centered horizontally, with 16dp of padding
                    // above and below.
                    Column(Modifier.fillMaxWidth().padding(vertical = 16.dp), horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        // The label is passed with the icon as well as shown beneath it.
                        MenuItemIcon(icon, label)
                        MenuItemLabel(label)
                    }
                }
            }
        }
    }
}
