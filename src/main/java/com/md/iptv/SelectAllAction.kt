/*
 * Sets the group to "All", which AllCategoryItem treats as selected.
 */
package com.md.iptv

import androidx.compose.runtime.MutableState

internal class SelectAllAction(
    private val group: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        group.value = "All"
    }
}
