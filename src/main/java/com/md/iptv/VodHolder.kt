/*
 * Groups the VOD screen's observable state in one object; composables reading these properties
 * recompose when they change, and the list and grid scroll states live as long as the holder.
 */
package com.md.iptv

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Holder of the state of the list screen (categories / search / pagination / sorting),
 * together with the scroll states of its list and grid.
 */
class VodHolder {
    var cat by mutableStateOf<Api.VodCat?>(null); var catInit by mutableStateOf(false)
    var query by mutableStateOf(""); val items = mutableStateListOf<Item>()
    /**
     * A fresh holder reports page 0 of 1 before anything is loaded.
     */
    var page by mutableIntStateOf(0); var pages by mutableIntStateOf(1)
    var loadedFor by mutableStateOf<String?>(null)
    var selected by mutableStateOf<Item?>(null)
    var sortBy by mutableStateOf("added")   // "added" by default
    /**
     * Created eagerly with the holder, so scroll positions persist for as long as this instance
     * does.
     */
    val list = LazyListState(); val grid = LazyGridState()
}
