/*
 * Sets pickOther to false on every call, however often it runs.
 */
package com.md.iptv

import androidx.compose.runtime.MutableState

class CastPickerDismissClick(
    val pickOther: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        pickOther.value = false
    }
}
