/*
 * Fetches an item's past programs from the portal and stores them in the replay state.
 */
package com.md.iptv

import androidx.compose.runtime.MutableState

internal suspend fun loadReplay(
    portal: Portal,
    item: Item,
    replay: MutableState<List<Prog>>
) {
    replay.value = pastProgramsFor(item, portal)
}
