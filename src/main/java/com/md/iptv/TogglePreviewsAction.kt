/*
 * Callback that flips previews by passing the negated current value to choosePreviews.
 */
package com.md.iptv

class TogglePreviewsAction(private val state: AppState) : () -> Unit {
    override fun invoke() { state.choosePreviews(!state.previews) }
}
