/*
 * Shows a category management panel with a title, a hint line, a search field, a scrollable
 * category list and a Close button. The search field reads and writes the caller's q state, so
 * each keystroke changes a value the caller shares. CategoryListBuilder builds the list rows from
 * the lists, sets, counts, state and scope passed in, and onPick goes to it.
 */
package com.md.iptv

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
internal fun CategoryManagerContent(
    onClose: () -> Unit,
    q: MutableState<String>,
    pinned: List<String>,
    rest: List<String>,
    pins: List<String>,
    onPick: (String) -> Unit,
    hidden: Set<String>,
    counts: Map<String, Int>,
    st: AppState,
    scope: String,
) {
    // Inside this Column, weight(1f) lets the list take only the height left over, so the Close
    // button stays on screen however long the list grows.
    Column(Modifier.padding(12.dp)) {
        Text(
            "Categories",
            style = MaterialTheme.typography.titleLarge
        )
        Text(
            "Star = show on top. Arrows = reorder starred. Eye = hide from All.",
            color = Color.Gray,
            style = MaterialTheme.typography.bodySmall
        )
        // Each edit goes straight into q, and the field always shows q.value.
        OutlinedTextField(
            value = q.value,
            onValueChange = { q.value = it },
            modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp).tvFocus(),
            label = { Text("Search") },
            singleLine = true
        )
        // Category rows: starred ones first, then the rest
        LazyColumn(
            Modifier.weight(1f),
            content = CategoryListContent(pinned, rest, pins, onPick, hidden, counts, st, scope)
        )
        // align(Alignment.End) moves the button to the right edge of the column.
        TextButton(
            onClick = onClose,
            modifier = Modifier.tvFocus().align(Alignment.End)
        ) {
            Text("Close")
        }
    }
}
