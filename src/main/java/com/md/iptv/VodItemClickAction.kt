/*
 * Click handler for a VOD grid cell that records the item and opens its detail.
 */
package com.md.iptv

import androidx.compose.runtime.MutableState

class VodItemClickAction(
    private val state: AppState,
    private val item: Item,
    private val detail: MutableState<Item?>
) : () -> Unit {
    override fun invoke() {
        state.lastKey["vod"] = item.key
        // Marks "vod" for focus restore, which restoreVodFocus later consumes to refocus the cell
        // with this key.
        state.restore.add("vod")
        detail.value = item
    }
}
