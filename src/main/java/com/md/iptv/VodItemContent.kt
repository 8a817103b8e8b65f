/*
 * Draws one VOD grid cell as a poster with up to two lines of title, and clicking it opens the
 * item's detail. Each cell keeps its own focus requester. When the cell enters composition or its
 * item key changes, the cell asks restoreVodFocus whether to take focus back, using the flag that
 * the click action set.
 */
package com.md.iptv

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun LazyGridItemScope.VodItemContent(
    item: Item,
    state: AppState,
    holder: VodHolder,
    detail: MutableState<Item?>
) {
    // remember keeps one requester per cell across recompositions, so the effect always targets
    // the node attached below.
    val requester = remember { FocusRequester() }
    // Give focus back to the last opened item when returning to the grid
    LaunchedEffect(item.key) { restoreVodFocus(state, item, holder, requester) }
    // focusRequester comes first so the requester binds to this node, and padding after clickable
    // keeps the padded area inside the click target.
    Column(
        Modifier
            .focusRequester(requester)
            .tvFocus()
            .clip(RoundedCornerShape(12.dp))
            .tvFocus()
            .clickable(onClick = VodItemClickAction(state, item, detail))
            .padding(4.dp)
    ) {
        // A width-to-height ratio of 0.68 makes a 100dp-wide poster about 147dp tall.
        Poster(item.logo, Modifier.fillMaxWidth().aspectRatio(0.68f))
        Text(
            item.name,
            fontSize = 12.sp,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(top = 3.dp)
        )
    }
}
