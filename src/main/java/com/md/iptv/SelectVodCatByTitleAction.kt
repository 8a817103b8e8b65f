/*
 * Selects the first category whose title matches exactly, or sets the category to null when no
 * category matches.
 */
package com.md.iptv

import androidx.compose.runtime.MutableState

class SelectVodCatByTitleAction(
    private val holder: VodHolder,
    private val cats: MutableState<List<Api.VodCat>>,
    private val title: String
) : () -> Unit {
    override fun invoke() {
        holder.cat = cats.value.firstOrNull { it.title == title }
    }
}
