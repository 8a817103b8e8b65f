/*
 * On each call, checks the screen state and calls AdultLock.lock only when it equals "home".
 */
package com.md.iptv

import androidx.compose.runtime.MutableState

/** Locks the adult library whenever Home is shown. */
class AdultLockOnHomeEffect(private val screen: MutableState<String>) {
	// Locks the adult library whenever Home is shown.
	operator fun invoke() {
		if (screen.value == "home") AdultLock.lock()
	}
}
