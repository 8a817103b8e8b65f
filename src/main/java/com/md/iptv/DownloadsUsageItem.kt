/*
 * Draws a download-usage bar with a size caption beneath it, as one list item. Both elements
 * depend on the shared `free` state that refreshDownloads writes, so a refresh updates the bar and
 * the text.
 */
package com.md.iptv

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** Usage bar and the "N used by downloads  |  M free" line, for a LazyColumn item. */
@Composable
internal fun LazyItemScope.DownloadsUsageItem(
    used: Long,
    free: MutableState<Long>
) {
    Column(
        Modifier
            .fillMaxWidth()
            .padding(top = 8.dp)
    ) {
        // The fraction object is keyed only on `used`, because `free` is a state it reads on each
        // call. A new free value therefore shows without rebuilding the object, while a new `used`
        // does need a new one.
        LinearProgressIndicator(
            remember(used) { UsedFraction(used, free) },
            Modifier
                .fillMaxWidth()
                .height(6.dp)
                .clip(RoundedCornerShape(3.dp))
        )
        // Reading free.value here makes this item recompose whenever the free-space state changes.
        Text(
            "${formatSize(used)} used by downloads  |  ${formatSize(free.value)} free",
            Modifier.padding(top = 4.dp),
            color = Color.Gray,
            style = MaterialTheme.typography.bodySmall
        )
    }
}
