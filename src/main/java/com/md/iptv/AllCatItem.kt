/*
 * Renders the ALL category row, which shows as selected whenever the holder has no category.
 */
package com.md.iptv

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

// Reset category
internal class AllCatItem(private val h: VodHolder) {
    @Composable
    operator fun invoke() {
        val sel = h.cat == null
        // Remembered per holder, so recomposition reuses one click lambda until the holder
        // changes.
        val onClick = remember(h) { { h.cat = null } }
        TvCat("ALL", sel, false, false, null, onClick)
    }
}
