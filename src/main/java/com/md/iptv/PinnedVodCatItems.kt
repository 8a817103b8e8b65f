/*
 * Renders the category at a lazy-list index as a row, selected when its id equals the holder's
 * current category id.
 */
package com.md.iptv

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

class PinnedVodCatItems(private val items: List<Api.VodCat>, private val h: VodHolder, private val unlocked: Boolean, private val gate: Gate, private val st: AppState, private val ctx: Context) {
    @Composable
    operator fun invoke(i: Int) {
        val cat = items[i]
        val sel = h.cat?.id == cat.id
        // The adult flag applies only while locked and when the title matches.
        val adult = !unlocked && AdultLock.isAdultName(cat.title)
        val onTogglePin = { toggleCat(st, "vod", ctx, cat.title) }
        val onClick = remember(gate, cat, h) { {
            // The gate receives the title, and the category is set only through the callback
            // passed to it.
            gate.ask(cat.title) { h.cat = cat }
        } }
        TvCat(cat.title, sel, true, adult, onTogglePin, onClick)
    }
}
