/*
 * Stores each edit in the text state without touching the query.
 */
package com.md.iptv

import androidx.compose.runtime.MutableState

internal class SearchTextChangeAction(
    private val text: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(query: String) {
        text.value = query
    }
}
