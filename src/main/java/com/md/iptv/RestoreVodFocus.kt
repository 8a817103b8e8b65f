/*
 * Moves focus to a VOD grid cell when a "vod" focus restore is pending.
 */
package com.md.iptv

import androidx.compose.ui.focus.FocusRequester

fun restoreVodFocus(
    state: AppState,
    item: Item,
    holder: VodHolder,
    requester: FocusRequester
) {
    // The "vod" flag is removed only after wantFocus passes, and runCatching swallows any failure
    // thrown by requestFocus.
    if (state.wantFocus("vod", item.key, item.key == holder.items.firstOrNull()?.key) &&
        state.restore.remove("vod")
    ) runCatching { requester.requestFocus() }
}
