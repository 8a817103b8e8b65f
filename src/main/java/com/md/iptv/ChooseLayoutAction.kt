/*
 * Wraps a fixed layout key as a callback that passes it to chooseLayout.
 */
package com.md.iptv

class ChooseLayoutAction(private val state: AppState, private val key: String) : () -> Unit {
    override fun invoke() { state.chooseLayout(key) }
}
