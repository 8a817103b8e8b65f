/*
 * Draws the hide toggle's eye icon, based on whether name is in the hidden set.
 */
package com.md.iptv

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

private class HideIcon(private val hidden: Set<String>, private val name: String) {
    /**
     * The set is checked twice, once per choice: a hidden name gets the outlined crossed-out eye
     * with the fixed custom tint, any other name the filled eye in gray.
     */
    @Composable
    operator fun invoke() =
        Icon(
            if (hidden.contains(name)) Icons.Outlined.VisibilityOff else Icons.Filled.Visibility,
            "Hide",
            tint = if (hidden.contains(name)) Color(0xFFFF6B6B) else Color.Gray
        )
}
