/*
 * Reacts to each focus change of card i. When the card gains focus, it records i as the focused
 * index and scrolls the list to it in a coroutine, because animateScrollToItem suspends; losing
 * focus changes nothing.
 */
package com.md.iptv

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Focus handler for one HomeScreen card. */
internal class CarouselFocusHandler(
    private val i: Int,
    private val scope: CoroutineScope,
    private val focusIdx: MutableState<Int>,
    private val state: LazyListState,
) : (FocusState) -> Unit {
    override fun invoke(focusState: FocusState) {
        if (focusState.isFocused) {
            focusIdx.value = i
            scope.launch { state.animateScrollToItem(i) }
        }
    }
}
