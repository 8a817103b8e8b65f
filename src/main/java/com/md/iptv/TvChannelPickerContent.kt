/*
 * The channel column of the TV channel picker: the shown items as ItemList rows, the first one
 * holding the focus requester.
 */
package com.md.iptv

import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.ui.focus.FocusRequester

@Composable
internal fun TvChannelPickerContent(shown: List<Item>, onPick: (Item) -> Unit, firstItem: FocusRequester) {
    LazyColumn(content = ItemList(shown, onPick, firstItem))
}
