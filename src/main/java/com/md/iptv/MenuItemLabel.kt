/*
 * Renders a menu tile caption at 11sp, forced onto a single unwrapped line.
 */
package com.md.iptv

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

@Composable
fun MenuItemLabel(label : String) {
	Text(
		label,
		fontSize = 11.sp,
		softWrap = false,
		maxLines = 1
	)
}
