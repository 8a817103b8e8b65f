/*
 * Draws one catalogue item as a selectable row, along with the brand colour the row uses for its
 * highlight and its label. The row reports clicks to the caller through onClick, while the
 * favourite button works directly on the shared AppState. It calls toggleFav to change the
 * favourite, and reads favs by the item's key to choose the icon.
 */
package com.md.iptv

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

// Brand colour, also used for the "Series" label.
val Brand = Color(0xFFF5B800)

// One catalogue item as a row: logo, title, details and a favourite button.
@Composable
fun PosterRow(st: AppState, i: Item, selected: Boolean, onClick: (Item) -> Unit) {
    // The selection tint is a translucent form of Brand, and padding comes after background, so
    // the tint also covers the padded edges.
    Row(
        Modifier.fillMaxWidth().background(if (selected) Color(0x33F5B800) else Color.Transparent)
            .tvFocus().clickable { onClick(i) }.padding(horizontal = 12.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Poster(i.logo, Modifier.width(58.dp).height(84.dp))
        Spacer(Modifier.width(12.dp))
        // Weight 1 gives the text column all width left over after the fixed poster and the
        // button.
        Column(Modifier.weight(1f)) {
            Text(i.name, maxLines = 2, overflow = TextOverflow.Ellipsis)
            // Blank parts are dropped, so year "2020" with a blank group gives "2020", and two
            // blank parts give an empty string with no meta line.
            val meta = listOf(i.year, i.group).filter { it.isNotBlank() }.joinToString("  |  ")
            if (meta.isNotBlank()) {
                Text(meta, color = Color.Gray, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodySmall)
            }
            // Only the exact kind "series" gets the label.
            if (i.kind == "series") {
                Text("Series", color = Brand, style = MaterialTheme.typography.labelSmall)
            }
        }
        // The favs lookup is done twice, once for the icon and once for the tint, so the two
        // always agree.
        IconButton({ st.toggleFav(i) }, Modifier.tvFocus()) {
            Icon(
                if (st.favs.contains(i.key)) Icons.Default.Favorite else Icons.Default.FavoriteBorder,
                "Favorite", tint = if (st.favs.contains(i.key)) Color(0xFFFF5C7A) else Color.Gray
            )
        }
    }
}
