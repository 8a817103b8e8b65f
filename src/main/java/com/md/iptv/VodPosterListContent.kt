/*
 * Supplies a lazy list's content from the holder's items. Each item gets a PosterRow, marked as
 * selected only in wide layout, along with a callback that writes the chosen item into
 * holder.selected.
 */
package com.md.iptv

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/** Poster list body: one poster row per item, plus a trailing "loading more" row. */
internal class VodPosterListContent(
    private val holder: VodHolder,
    private val appState: AppState,
    private val wide: Boolean,
    private val loading: MutableState<Boolean>
) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        // Keys come from item.key. Compose requires them to be unique, and it uses them to keep
        // each row's state tied to its item.
        scope.items(items = holder.items, key = { it.key }) { item ->
            val isSel = wide && item.key == holder.selected?.key
            PosterRow(appState, item, isSel, remember(holder) { { selected: Item -> holder.selected = selected } })
        }
        // The trailing row appears only while loading is true and the list is non-empty, so an
        // empty first load adds no row here.
        if (loading.value && holder.items.isNotEmpty()) {
            scope.item(content = { LoadingRow() })
        }
    }
}
