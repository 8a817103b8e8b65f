/*
 * Callback that flips casting by passing the negated current value to chooseCasting.
 */
package com.md.iptv

class ToggleCastingAction(private val state: AppState) : () -> Unit {
    override fun invoke() { state.chooseCasting(!state.casting) }
}
