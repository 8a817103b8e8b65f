/*
 * The phone Video Club's small pieces: a state holder that forwards its writes, the sort choice, a
 * category tile, one poster row of the list and the trailing "loading more" row.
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FiberNew
import androidx.compose.material.icons.filled.SortByAlpha
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/** A state holder whose writes go to [set]; lets a setter callback stand where a MutableState is
 *  asked for. */
internal class ForwardState<T>(initial: T, private val set: (T) -> Unit) : MutableState<T> {
    override var value: T = initial
        set(v) { field = v; set(v) }
    override fun component1(): T = value
    override fun component2(): (T) -> Unit = { value = it }
}

/** Sort choice: newest first ("added") or A–Z ("name"). */
@Composable
fun SortMenu(current: String, onPick: (String) -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        FilterChip(current == "added", { onPick("added") }, { Text("Newest") }, Modifier.tvFocus(),
            leadingIcon = { Icon(Icons.Filled.FiberNew, null, Modifier.size(16.dp)) })
        FilterChip(current == "name", { onPick("name") }, { Text("A–Z") }, Modifier.tvFocus(),
            leadingIcon = { Icon(Icons.Filled.SortByAlpha, null, Modifier.size(16.dp)) })
    }
}

/** One tile of the category row. */
@Composable
fun ListTile(label: @Composable () -> Unit, selected: Boolean, onClick: () -> Unit) {
    FilterChip(selected, onClick, label, Modifier.tvFocus())
}

/** One item of the list: poster, name, year and genre; a tap calls [onOpen]. */
@Composable
fun PosterCard(item: Item, autoPlay: Boolean = false, onOpen: () -> Unit) {
    Row(Modifier.fillMaxWidth().tvFocus().clickable(onClick = onOpen).padding(horizontal = 12.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically) {
        Poster(item.logo, Modifier.width(58.dp).height(84.dp))
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(item.name, maxLines = 2, overflow = TextOverflow.Ellipsis)
            val meta = listOf(item.year, item.group).filter { it.isNotBlank() }.joinToString("  |  ")
            if (meta.isNotBlank()) Text(meta, color = Color.Gray, maxLines = 1, style = MaterialTheme.typography.bodySmall)
            if (item.kind == "series") Text("Series", color = Brand, style = MaterialTheme.typography.labelSmall)
        }
    }
}

/** The "loading more" row under a list. */
@Composable
fun LoadingRow() {
    Row(Modifier.fillMaxWidth().padding(12.dp), horizontalArrangement = Arrangement.Center) {
        CircularProgressIndicator(Modifier.size(24.dp), strokeWidth = 2.dp)
    }
}
