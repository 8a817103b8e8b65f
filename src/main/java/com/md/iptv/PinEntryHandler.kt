/*
 * Validates each PIN keystroke before writing it into shared Compose state.
 */
package com.md.iptv

import androidx.compose.runtime.MutableState

class PinEntryHandler(private val pin: MutableState<String>, private val wrong: MutableState<Boolean>) : (String) -> Unit {
	// Invoked on every PIN keystroke. Accepts the new text only if it is
	// at most 4 characters and all digits, then clears the wrong-PIN flag.
	override fun invoke(v: String) {
		// Rejected edits return early, leaving pin and wrong unchanged; an empty string is
		// accepted.
		if (v.length > 4) return
		for (i in v.indices) {
			if (!v[i].isDigit()) return
		}
		pin.value = v
		wrong.value = false
	}
}
