/*
 * Shows the aspect-ratio icon, labelled with the name of the current picture-size mode.
 */
package com.md.iptv

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AspectRatio
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun FitModeIcon(
    fitModeState: MutableState<String>,
    fitModes: List<Triple<String, String, String>>
) {
    Icon(
        Icons.Default.AspectRatio,
        "Picture size: " + playerScreenFitName(fitModes, fitModeState.value)
    )
}
