/*
 * Zero-argument callback that sets the shared full flag to true when invoked.
 */
package com.md.iptv

internal class SetFullTrue(
    private val full: androidx.compose.runtime.MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() {
        full.value = true
    }
}
