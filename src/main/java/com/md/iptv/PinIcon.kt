/*
 * Draws the pin toggle's star icon, with its look chosen by the pinned flag given at construction.
 */
package com.md.iptv

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.StarBorder
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

private class PinIcon(private val isPin: Boolean) {
    /**
     * isPin sets both shape and tint: pinned gives a filled star in Brand, unpinned an outlined
     * star in gray.
     */
    @Composable
    operator fun invoke() =
        Icon(
            if (isPin) Icons.Filled.Star else Icons.Outlined.StarBorder,
            "Pin",
            tint = if (isPin) Brand else Color.Gray
        )
}
