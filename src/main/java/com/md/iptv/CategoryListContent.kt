/*
 * Renders the rows of a category manager into a lazy list. The instance is invoked as a
 * LazyListScope builder and emits every pinned name, then every other name, one row each. A row
 * shows the name (grayed when hidden) and an optional count. Its buttons forward pin, reorder and
 * hide requests to AppState, tagged with the scope string held by the instance. Rows take their
 * state only from the constructor lists, sets and map, and the buttons change nothing in this
 * object directly.
 */
package com.md.iptv

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/** Lazy [LazyListScope] content for the category manager, with pin, reorder and hide controls. */
internal class CategoryListContent(
    private val pinned: List<String>,
    private val rest: List<String>,
    private val pins: List<String>,
    private val onPick: (String) -> Unit,
    private val hidden: Set<String>,
    private val counts: Map<String, Int>,
    private val st: AppState,
    private val scope: String,
) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        // Pinned names come first in their given order, then the rest; a name present in both
        // lists would be emitted twice.
        val all = pinned + rest
        // Copied out because the LazyListScope parameter of invoke shadows the scope string field,
        // and the button handlers need the string.
        val currentScope = this.scope
        // Each name is its own key, so names must be unique across pinned and rest, because
        // Compose lazy lists reject duplicate keys. Stable keys also keep focus and item state
        // with a row when pins reorder it.
        scope.items(all, key = { it }) { item ->
            val isPinned = item in pins
            // Pinned status is read from pins, not from the pinned list, so the star and arrows
            // follow pins. Tapping the row outside its buttons calls onPick with the name, and
            // remember keyed on onPick and item keeps one click lambda per row across
            // recompositions.
            Row(
                Modifier
                    .fillMaxWidth()
                    .tvFocus()
                    .clickable(onClick = remember(onPick, item) { { onPick(item) } })
                    .padding(vertical = 2.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Weight 1 gives the text column all width left after the fixed-size buttons, so
                // long names ellipsize instead of pushing the buttons off the row.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = item,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        color = if (item in hidden) Color.Gray else Color.Unspecified,
                    )
                    // A negative or missing count means "unknown" and is not shown
                    if ((counts[item] ?: -1) >= 0) {
                        // Example: if counts["News"] is 12, "12" is shown; a missing entry becomes
                        // -1 and shows nothing.
                        Text(
                            text = "${counts[item]}",
                            style = MaterialTheme.typography.bodySmall,
                            color = Color.Gray,
                        )
                    }
                }
                // Reorder arrows exist only on pinned rows, so unpinned rows carry two buttons
                // instead of four.
                if (isPinned) {
                    // Passes -1 for up and 1 for down; what happens at the first or last pin is
                    // left to movePin.
                    IconButton(
                        onClick = { st.movePin(currentScope, item, -1) },
                        modifier = Modifier
                            .tvFocus()
                            .size(36.dp),
                    ) {
                        Icon(Icons.Default.KeyboardArrowUp, contentDescription = "Move up")
                    }
                    IconButton(
                        onClick = { st.movePin(currentScope, item, 1) },
                        modifier = Modifier
                            .tvFocus()
                            .size(36.dp),
                    ) {
                        Icon(Icons.Default.KeyboardArrowDown, contentDescription = "Move down")
                    }
                }
                // Toggles rather than sets, so the result depends on AppState's current pin state
                // for this scope.
                IconButton(
                    onClick = { st.togglePin(currentScope, item) },
                    modifier = Modifier
                        .tvFocus()
                        .size(40.dp),
                ) {
                    Icon(
                        if (isPinned) Icons.Default.Star else Icons.Default.StarBorder,
                        contentDescription = if (isPinned) "Unpin" else "Pin",
                    )
                }
                // Hidden names stay listed, only grayed, so they can be unhidden from this same
                // row.
                IconButton(
                    onClick = { st.toggleHide(currentScope, item) },
                    modifier = Modifier
                        .tvFocus()
                        .size(40.dp),
                ) {
                    Icon(
                        if (item in hidden) Icons.Default.VisibilityOff else Icons.Default.Visibility,
                        contentDescription = if (item in hidden) "Unhide" else "Hide",
                    )
                }
            }
        }
    }
}
