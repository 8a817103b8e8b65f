/*
 * Draws one group row of the channel picker by index. The selected group gets a yellow background;
 * an adult group ignores the click while the lock is closed.
 */
package com.md.iptv

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun GroupItem(groups: List<String>, unlocked: Boolean, group: MutableState<String>, index: Int) {
    val g = groups[index]
    val blocked = !unlocked && AdultLock.isAdultName(g)
    val sel = g == group.value
    Text(g,
        modifier = Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(if (sel) Brand else Color(0x22FFFFFF))
            .tvFocus().clickable { if (!blocked) group.value = g }
            .padding(horizontal = 8.dp, vertical = 8.dp),
        color = if (sel) Color(0xFF16171A) else Color.White,
        fontSize = 13.sp, maxLines = 1, softWrap = false,
        overflow = TextOverflow.Ellipsis)
}
