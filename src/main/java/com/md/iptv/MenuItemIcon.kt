/*
 * Shows a menu tile icon, using the label as its accessibility content description.
 */
package com.md.iptv

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector

@Composable
fun MenuItemIcon(icon: ImageVector, label: String) {

	Icon(
		icon,
		label
	)
}
