/*
 * Builds a scrollable detail view for one Item, reading favorite state from the AppState and
 * handing playback and closing back to the caller through onPlay and onClose. The favorite button
 * reads st.favs for its label and icon and changes it only through st.toggleFav. The wide flag
 * picks between a shorter poster with no back row and a taller poster with its own back row.
 */
package com.md.iptv

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Detail screen for a single video item: close control, poster, title, action buttons and metadata lines.


@Composable
fun VodDetail(st: AppState, item: Item, wide: Boolean, onPlay: () -> Unit, onClose: () -> Unit) {
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // In the wide layout this row is omitted, and it is the only place onClose is invoked, so
        // closing must then be handled by the caller.
        if (!wide) Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClose, Modifier.tvFocus()) { Icon(Icons.Default.ArrowBack, null) }
            Text("Details", style = MaterialTheme.typography.titleMedium)
        }
        // The poster is 200dp tall in the wide layout and 270dp otherwise.
        Poster(item.logo, Modifier.fillMaxWidth().height(if (wide) 200.dp else 270.dp), true)
        Text(item.name, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            // Series items only relabel the button; they still call the same onPlay callback.
            Button(onPlay, Modifier.tvFocus()) { Icon(Icons.Default.PlayArrow, null); Spacer(Modifier.width(4.dp)); Text(if (item.kind == "series") "Episodes" else "Play") }
            OutlinedButton({ st.toggleFav(item) }, Modifier.tvFocus()) {
                // Both the icon and the label test item.key against st.favs, so they always agree.
                Icon(if (item.key in st.favs) Icons.Default.Favorite else Icons.Default.FavoriteBorder, null, tint = Color(0xFFFF5C7A))
                Spacer(Modifier.width(4.dp)); Text(if (item.key in st.favs) "In favorites" else "Favorite")
            }
        }
        // Blank dur or rating becomes null here, so no bare " min" appears; the filter then drops
        // nulls and a blank year. For example, year "2019", dur "95" and rating "" give "2019   |
        // 95 min".
        val meta = listOf(item.year, item.dur.takeIf { it.isNotBlank() }?.let { "$it min" },
            item.rating.takeIf { it.isNotBlank() }?.let { "Rating $it" })
            .filter { !it.isNullOrBlank() }.joinToString("   |   ")
        // When all three parts are blank, meta is empty and the line is skipped.
        if (meta.isNotBlank()) Text(meta, color = Brand, fontSize = 13.sp)
        // Each remaining line is shown only when its field is non-blank.
        if (item.group.isNotBlank()) Text("Genre: " + item.group, color = Color.White.copy(alpha = 0.85f), fontSize = 13.sp)
        if (item.director.isNotBlank()) Text("Director: " + item.director, color = Color.White.copy(alpha = 0.85f), fontSize = 13.sp)
        if (item.actors.isNotBlank()) Text("Cast: " + item.actors, color = Color.White.copy(alpha = 0.85f), fontSize = 13.sp)
        if (item.desc.isNotBlank()) Text(item.desc, fontSize = 13.sp)
    }
}
