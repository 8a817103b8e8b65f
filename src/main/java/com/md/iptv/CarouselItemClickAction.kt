/*
 * Handles a tap on card i.
 */
package com.md.iptv

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Click action for one HomeScreen card. */
internal class CarouselItemClickAction(
    private val isSel: Boolean,
    private val i: Int,
    private val go: (String) -> Unit,
    private val c: HomeCard,
    private val scope: CoroutineScope,
    private val focusIdx: MutableState<Int>,
    private val state: LazyListState,
) : () -> Unit {
    override fun invoke() {
        // A card that is neither selected nor focused only scrolls into view. A card that is
        // selected or focused opens through its key: tapping card 2 while card 0 is focused
        // scrolls to card 2, and tapping card 0 opens it.
        if (!isSel && focusIdx.value != i) {
            scope.launch { state.animateScrollToItem(i) }
        } else {
            go(c.key)
        }
    }
}
