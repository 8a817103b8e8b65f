/*
 * Commits the search text as the query with surrounding whitespace trimmed, then sets searching to
 * false.
 */
package com.md.iptv

import androidx.compose.runtime.MutableState

class SubmitVodSearchAction(
    private val holder: VodHolder,
    private val text: MutableState<String>,
    private val searching: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        holder.query = text.value.trim()
        searching.value = false
    }
}
