/*
 * Binds scope and name so a no-argument callback calls movePin with offset 1.
 */
package com.md.iptv

private class MovePinDown(
    private val state: AppState,
    private val scope: String,
    private val name: String
) : () -> Unit {
    override fun invoke() = state.movePin(scope, name, 1)
}
