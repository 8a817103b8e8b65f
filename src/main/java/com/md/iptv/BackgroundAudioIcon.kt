/*
 * Headphones icon whose tint shows the background-audio flag: the primary color when bg is true,
 * gray otherwise.
 */
package com.md.iptv

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Headphones
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color

@Composable
fun BackgroundAudioIcon(bg: MutableState<Boolean>) {
    Icon(
        Icons.Default.Headphones,
        "Background audio",
        tint = if (bg.value)
            MaterialTheme.colorScheme.primary
        else Color.Gray
    )
}
