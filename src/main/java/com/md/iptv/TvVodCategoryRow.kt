/*
 * Renders one selectable video-on-demand category row and toggles whether a category is pinned
 * under the "vod" key, confirming each change with a short toast. The row only reports clicks
 * through its callback, so the caller decides selection and star state.
 */
package com.md.iptv

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Membership is read before the toggle so the message describes the change made. If cat was not
 * pinned, wasIn is false, the pin is added and "Added" is shown.
 */
private fun tvVodToggleCat(s: AppState, ctx: Context, cat: String) {
    val wasIn = cat in s.pins("vod"); s.togglePin("vod", cat)
    Toast.makeText(ctx, if (!wasIn) "Added to favorite categories: $cat" else "Removed from favorite categories: $cat", Toast.LENGTH_SHORT).show()
}

/**
 * Selected rows swap to the brand background with dark foreground colors.
 */
@Composable private fun VodCat(t: String, sel: Boolean, star: Boolean, onClick: () -> Unit) = Row(
    (Modifier.fillMaxWidth().height(36.dp).clip(RoundedCornerShape(8.dp))
        .background(if (sel) Brand else Color(0x22FFFFFF))).tvFocus()
        .clickable(onClick = onClick).padding(horizontal = 8.dp),
    horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically
) {
    // The icon and spacer share one condition, so unstarred text starts at the row's left padding.
    if (star) Icon(Icons.Default.Star, null, Modifier.size(14.dp), tint = if (sel) Color(0xFF16171A) else Brand)
    if (star) Spacer(Modifier.width(4.dp))
    // A single ellipsized line keeps long names inside the fixed 36dp height.
    Text(t, color = if (sel) Color(0xFF16171A) else Color.White, fontSize = 13.sp,
        maxLines = 1, overflow = TextOverflow.Ellipsis)
}
