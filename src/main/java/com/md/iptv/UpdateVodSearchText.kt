/*
 * Writes each edited value from the search field into the text state.
 */
package com.md.iptv

import androidx.compose.runtime.MutableState

class UpdateVodSearchText(private val text: MutableState<String>) : (String) -> Unit {
    override fun invoke(value: String) {
        text.value = value
    }
}
