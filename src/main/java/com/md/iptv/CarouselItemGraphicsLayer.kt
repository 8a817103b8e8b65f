/*
 * Builds the graphics layer for a card: the same animated scale is applied to both axes so the
 * card grows evenly, and unselected cards are drawn at 82% opacity.
 */
package com.md.iptv

import androidx.compose.runtime.State
import androidx.compose.ui.graphics.GraphicsLayerScope

/** graphicsLayer block for a carousel card: applies the scale and dims unselected cards. */
internal class CarouselItemGraphicsLayer(
    private val isSel: Boolean,
    private val scale: State<Float>,
) : (GraphicsLayerScope) -> Unit {
    override fun invoke(graphicsLayer: GraphicsLayerScope) {
        // Reading the state inside the layer block means animating the scale only updates the
        // layer.
        graphicsLayer.scaleX = scale.value
        graphicsLayer.scaleY = scale.value
        graphicsLayer.alpha = if (isSel) 1f else 0.82f
    }
}
