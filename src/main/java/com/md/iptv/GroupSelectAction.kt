/*
 * Selects the group captured at construction, replacing whatever group the shared state held.
 */
package com.md.iptv

import androidx.compose.runtime.MutableState

internal class GroupSelectAction(
    private val fromHome: String,
    private val group: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        group.value = fromHome
    }
}
