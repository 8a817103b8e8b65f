/*
 * Adapts go into a one-argument callback, passing both navigation states along with the requested
 * target.
 */
package com.md.iptv

import androidx.compose.runtime.MutableState

class NavigateAction(private val more: MutableState<String>, private val screen: MutableState<String>) : (String) -> Unit {
	// Invoked whenever Root needs to switch to a different screen.
	override fun invoke(target: String) {
		go(more, screen, target)
	}
}
