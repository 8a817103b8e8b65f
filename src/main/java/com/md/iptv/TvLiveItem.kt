/*
 * Draws the category row at index i, passing TvCat its selected, pinned and locked flags plus
 * toggle and gated select actions.
 */
package com.md.iptv

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

class TvLiveItem(
    private val items: List<String>,
    private val pins: List<String>,
    private val unlocked: Boolean,
    private val group: MutableState<String>,
    private val st: AppState,
    private val scope: String,
    private val ctx: Context,
    private val gate: Gate,
) {
    @Composable
    fun LazyItemScope.CategoryRow(i: Int) {
        val g = items[i]
        TvCat(
            g, group.value == g, g in pins, !unlocked && AdultLock.isAdultName(
                g), ToggleCategoryAction(g, st, scope, ctx), remember(g, group) { GateAction(gate, g, group) })
    }
}
