/*
 * Binds scope and name so a no-argument callback calls togglePin for that pair.
 */
package com.md.iptv

private class TogglePin(
    private val state: AppState,
    private val scope: String,
    private val name: String
) : () -> Unit {
    override fun invoke() = state.togglePin(scope, name)
}
