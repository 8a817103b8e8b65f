/*
 * Ends search mode by setting searching to false and leaves the text and the query unchanged.
 */
package com.md.iptv

import androidx.compose.runtime.MutableState

class CloseVodSearchAction(private val searching: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        searching.value = false
    }
}
