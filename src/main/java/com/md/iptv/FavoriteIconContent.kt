/*
 * Shows a heart icon for one item: filled when the favs set in state contains the item's key,
 * outlined otherwise, and always drawn with the same fixed tint.
 */
package com.md.iptv

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal class FavoriteIconContent(
    private val state: AppState,
    private val item: Item,
) : @Composable () -> Unit {
    @Composable override fun invoke() {
                    // The icon is chosen anew on each invocation, so it only changes when this
                    // composable is recomposed after favs changes.
                    Icon(
                        imageVector = if (state.favs.contains(item.key)) Icons.Default.Favorite else Icons.Default.FavoriteBorder,
                        contentDescription = "Favorite",
                        tint = Color(0xFFFF5C7A),
                    )
                }
}
