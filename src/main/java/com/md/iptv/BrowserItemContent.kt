/*
 * Draws one browser list entry by index, passing the shared state and open callback to ItemRow.
 */
package com.md.iptv

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

private class BrowserItemContent(
    private val items: List<Item>,
    private val state: AppState,
    private val open: (Item) -> Unit,
    private val highlight: String?
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // The row is marked as highlighted when its key equals highlight.
        ItemRow(state, item, open, item.key == highlight)
    }
}
