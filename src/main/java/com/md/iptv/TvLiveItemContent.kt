/*
 * Builds one row of a lazy list from an index: it takes the item from items, marks it first or
 * previewed by key against list and previewing, and hands TvRow a remembered focus setter and an
 * open action.
 */
package com.md.iptv

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

private class TvLiveItemContent(
    private val items: List<Item>,
    private val st: AppState,
    private val scopeName: String,
    private val list: List<Item>,
    private val previewing: MutableState<Item?>,
    private val focused: MutableState<String?>,
    private val open: (Item, List<Item>) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // Throws if list is empty, even when items is not; because keys are compared, every item
        // sharing the first key is marked first.
        val firstKey = list.first().key
        val previewKey = previewing.value?.key
        // remember has no keys, so the setter stays bound to the first focused state it received.
        val focusedSetter = remember { TvLiveFocusSetter(focused) }
        // A new open action is built on every composition; only the focus setter is remembered.
        val openAction = OpenItemAction(st, scopeName, open, list)
        TvRow(st, item, scopeName, item.key == firstKey, item.key == previewKey, focusedSetter, openAction)
    }
}
