/*
 * Renders the category at a lazy-list index, selected when its id equals the holder's category id,
 * passing false where PinnedVodCatItems passes true.
 */
package com.md.iptv

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

class UnpinnedVodCatItems(private val items: List<Api.VodCat>, private val h: VodHolder, private val unlocked: Boolean, private val gate: Gate, private val st: AppState, private val ctx: Context) {
    @Composable
    operator fun invoke(i: Int) {
        val cat = items[i]
        val sel = h.cat?.id == cat.id
        // Once unlocked, no row is flagged adult, whatever its title.
        val adult = !unlocked && AdultLock.isAdultName(cat.title)
        val onTogglePin = { toggleCat(st, "vod", ctx, cat.title) }
        // Remembered on gate, category and holder, so the click lambda survives recomposition
        // until one of them changes.
        val onClick = remember(gate, cat, h) { {
            gate.ask(cat.title) { h.cat = cat }
        } }
        TvCat(cat.title, sel, false, adult, onTogglePin, onClick)
    }
}
