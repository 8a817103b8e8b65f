/*
 * Draws a connected-TV icon whose tint shows whether a LAN device is selected. The tint is the
 * primary color when otherDev holds a device, otherwise the inherited content color.
 */
package com.md.iptv

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ConnectedTv
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun CastIcon(otherDev: MutableState<LanDevice?>) {
    Icon(
        Icons.Default.ConnectedTv,
        "Cast to another TV",
        tint = if (otherDev.value != null)
            MaterialTheme.colorScheme.primary
        else LocalContentColor.current
    )
}
