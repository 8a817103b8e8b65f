/*
 * Binds scope and name so a no-argument callback calls toggleHide for that pair.
 */
package com.md.iptv

private class ToggleHide(
    private val state: AppState,
    private val scope: String,
    private val name: String
) : () -> Unit {
    override fun invoke() = state.toggleHide(scope, name)
}
