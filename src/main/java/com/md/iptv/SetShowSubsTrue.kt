/*
 * Zero-argument callback that sets the shared showSubs flag to true on every call.
 */
package com.md.iptv

internal class SetShowSubsTrue(
    private val showSubs: androidx.compose.runtime.MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() {
        showSubs.value = true
    }
}
