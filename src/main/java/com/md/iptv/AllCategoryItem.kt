/*
 * Draws the ALL category row, shown selected when the group is "All", with a SelectAllAction
 * remembered per group state as its click.
 */
package com.md.iptv

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class AllCategoryItem(
    private val group: MutableState<String>,
) {
    @Composable
    fun LazyItemScope.Item() {
        TvCat(
            "ALL", group.value == "All", false, false, null, remember(group) { SelectAllAction(group) })
    }
}
