/*
 * Returns a remembered item handler that records the item's key as the last key for both live and
 * fav, then plays it.
 */
package com.md.iptv

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
internal fun rememberLivePlay(state: AppState, current: MutableState<Play?>) = remember {
    { item: Item -> state.lastKey["live"] = item.key; state.lastKey["fav"] = item.key; current.value = Play(item) }
}
