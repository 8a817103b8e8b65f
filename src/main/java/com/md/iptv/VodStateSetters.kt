/*
 * Each function replaces one Compose state holder's whole value with its argument, which makes
 * composables reading that state recompose.
 */
package com.md.iptv

import androidx.compose.runtime.MutableState

// Small helpers that store values into Compose state holders.

private fun setVodCatsState(state: MutableState<List<Api.VodCat>>, list: List<Api.VodCat>) { state.value = list }

private fun setVodScreenQuery(state: MutableState<String>, s: String) { state.value = s }

internal fun setVodScreenSearch(state: MutableState<String>, s: String) { state.value = s }

/**
 * The parameter is non-null, so this function can set a selected item but cannot clear the
 * selection back to null.
 */
internal fun setTvVodSelectedItem(state: MutableState<Item?>, item: Item) { state.value = item }
