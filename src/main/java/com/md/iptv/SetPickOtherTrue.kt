/*
 * Zero-argument callback that sets the shared pickOther flag to true on every call.
 */
package com.md.iptv

internal class SetPickOtherTrue(
    private val pickOther: androidx.compose.runtime.MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() {
        pickOther.value = true
    }
}
