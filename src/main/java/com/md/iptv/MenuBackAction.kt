/*
 * Back-press callable acting on the shared screen and more states.
 */
package com.md.iptv

import androidx.compose.runtime.MutableState

class MenuBackAction(private val st: AppState, private val screen: MutableState<String>, private val more: MutableState<String>) : () -> Unit {
	// Back handler. Outside TV mode, back from a page inside the More
	// section returns to the More menu; otherwise it goes to Home.
	override fun invoke() {
		// When more is already "menu", this branch is skipped and back goes home, so two presses
		// leave a More page.
		if (screen.value == "more"
			&& more.value != "menu"
			&& !st.tvMode
		) {
			more.value = "menu"
			return
		}
		screen.value = "home"
	}
}
