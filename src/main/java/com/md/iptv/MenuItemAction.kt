/*
 * Click handler for a menu tile that maps the tile key to a go target.
 */
package com.md.iptv

import androidx.compose.runtime.MutableState

class MenuItemAction(private val key: String, private val more: MutableState<String>, private val screen: MutableState<String>) : () -> Unit {
	// The "more" tile opens the More menu; every other tile navigates
	// to the screen named by its key.
	override fun invoke() {
		// Example: key "more" calls go with "menu", while key "search" is passed through
		// unchanged.
		go(more, screen, if (key == "more") "menu" else key)
	}
}
