/*
 * Sends each new query text into the shared query state.
 */
package com.md.iptv

import androidx.compose.runtime.MutableState

private class CategoryQueryChange(private val qState: MutableState<String>) : (String) -> Unit {
    override fun invoke(query: String) {
        qState.value = query
    }
}
