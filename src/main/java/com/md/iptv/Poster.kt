/*
 * Builds one rounded dark tile and chooses its content by a prefix check on the URL: either a
 * remote image scaled into the tile or a centred icon.
 */
package com.md.iptv

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage

// Draws a movie poster loaded from an http(s) URL, or a placeholder movie icon
// when the URL is not an http one.
@Composable
fun Poster(url: String, modifier: Modifier, fit: Boolean = false) {
    // The clip and background go on the caller's modifier, so both branches share the same rounded
    // tile, and the caller sets its size.
    Box(modifier.clip(RoundedCornerShape(8.dp)).background(Color(0xFF2A2B31)), contentAlignment = Alignment.Center) {
        if (!url.startsWith("http")) {
            Icon(Icons.Default.Movie, null, Modifier.size(28.dp), tint = Color(0xFF5A5C66))
        } else {
            // Crop fills the whole tile and may trim edges, which is the default; fit shows the
            // entire image inside it.
            AsyncImage(
                url, null, contentScale = if (fit) ContentScale.Fit else ContentScale.Crop,
                modifier = Modifier.fillMaxSize(),
            )
        }
    }
}
