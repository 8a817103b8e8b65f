/*
 * Adapts a per-item span function to the grid's index-based span callback by looking up the item
 * at that index.
 */
package com.md.iptv

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class VodItemSpan(
    private val span: LazyGridItemSpanScope.(Item) -> GridItemSpan,
    private val items: List<Item>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * span(scope, item) calls the extension lambda with scope as its receiver.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span(scope, items[index])
}
