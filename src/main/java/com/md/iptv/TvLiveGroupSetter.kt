/*
 * Callback that writes its fixed group name into the shared group state when invoked.
 */
package com.md.iptv

import androidx.compose.runtime.MutableState

private class TvLiveGroupSetter(
    private val group: String,
    private val groupState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        groupState.value = group
    }
}
