/*
 * Saves the item key per scope and flags the scope for restore before calling open with the list.
 */
package com.md.iptv

internal class OpenItemAction(
    private val st: AppState,
    private val scope: String,
    private val open: (Item, List<Item>) -> Unit,
    private val list: List<Item>,
) : (Item) -> Unit {
    override fun invoke(item: Item) {
        st.lastKey[scope] = item.key; st.restore.add(scope); open(item, list)
    }
}
