/*
 * A click callback for a quick-list entry that stores the chosen section and group as the start
 * filter, then navigates there.
 */
package com.md.iptv

import androidx.compose.runtime.State

// Opens the selected home section, filtered to the chosen group ("ALL" means no filter).
internal class QuickListItemClick(
    private val st: AppState,
    private val title: String,
    private val go: (String) -> Unit,
    private val selected: State<Int>,
) : () -> Unit {
    override fun invoke() {
        // setStart runs before go, so the destination can already read the stored filter when it
        // opens.
        st.setStart(cards[selected.value].key, if (title == "ALL") null else title)
        go(cards[selected.value].key)
    }
}
