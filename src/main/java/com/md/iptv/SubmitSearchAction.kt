/*
 * Commits the typed text as the trimmed query and closes search mode, leaving the typed text
 * unchanged.
 */
package com.md.iptv

import androidx.compose.runtime.MutableState

internal class SubmitSearchAction(
    private val text: MutableState<String>,
    private val query: MutableState<String>,
    private val searching: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        query.value = text.value.trim(); searching.value = false
    }
}
