/*
 * Callable that resets the shared locked-year state to null when invoked.
 */
package com.md.iptv

import androidx.compose.runtime.MutableState

class ResetLockedYearAction(private val lockedYear: MutableState<Int?>) : () -> Unit {
	// Clears the locked year.
	override fun invoke() {
		lockedYear.value = null
	}
}
