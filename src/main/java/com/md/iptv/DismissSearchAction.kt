/*
 * Leaves search mode without changing the query, so the previous filter stays.
 */
package com.md.iptv

import androidx.compose.runtime.MutableState

internal class DismissSearchAction(
    private val searching: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        searching.value = false
    }
}
