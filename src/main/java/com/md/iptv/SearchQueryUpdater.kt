/*
 * Copies each new search text into the query state SearchResults filters by.
 */
package com.md.iptv

import androidx.compose.runtime.MutableState

internal class SearchQueryUpdater(private val query: MutableState<String>) : (String) -> Unit { override fun invoke(text: String) { query.value = text } }
