/*
 * Builds the home screen's horizontal carousel of section cards, one per entry in cards, with each
 * card scaled, tilted and bordered by whether it matches selected. Focus and clicks feed back
 * through focusIdx and scroll the shared LazyListState, while Enter on the row opens a screen
 * through go. A focused card waits about one frame, records its index and then animates the row so
 * that card sits centred. frs must hold at least one FocusRequester per card, because each card
 * looks its requester up by index.
 */
package com.md.iptv

import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.gestures.snapping.rememberSnapFlingBehavior
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun BoxWithConstraintsScope.CarouselRow(
    st: AppState,
    selected: State<Int>,
    focusIdx: MutableState<Int>,
    cardW: Dp,
    cardH: Dp,
    frs: List<FocusRequester>,
    scope: CoroutineScope,
    state: LazyListState,
    go: (String) -> Unit,
) {
    // Side padding keeps the first and last card centred in the row.
    val sidePad = ((maxWidth - cardW) / 2).coerceAtLeast(0.dp)
    LazyRow(
        state = state,
        contentPadding = PaddingValues(horizontal = sidePad),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
        flingBehavior = rememberSnapFlingBehavior(lazyListState = state),
        modifier = Modifier
            .fillMaxWidth()
            .height(cardH + 26.dp)
            .onPreviewKeyEvent { ev ->
                if (ev.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                // This is a preview handler, so it sees the key before the focused card does, and
                // returning true consumes it.
                when (ev.key) {
                    // Enter acts on selected, not on focusIdx, and only live and vod go straight
                    // to their own key; every other card goes to portals when none exist, or to
                    // start otherwise.
                    Key.DirectionCenter, Key.Enter, Key.NumPadEnter -> {
                        val key = cards[selected.value].key
                        when {
                            key == "live" -> go("live")
                            key == "vod" -> go("vod")
                            st.portals.isEmpty() -> go("portals")
                            else -> go("start")
                        }
                        true
                    }
                    else -> false
                }
            }
    ) {
        itemsIndexed(cards) { i, card ->
            val isSel = i == selected.value
            // An unselected card shrinks to 86% and animates back to full size when it becomes
            // selected.
            val scale by animateFloatAsState(
                targetValue = if (isSel) 1f else 0.86f,
                label = "scale"
            )
            Box(
                Modifier
                    .width(cardW)
                    .height(cardH)
                    .graphicsLayer {
                        scaleX = scale
                        scaleY = scale
                        // Multiplying by density keeps the tilt's perspective the same across
                        // screen densities; unselected cards lean back 15 degrees and the selected
                        // one 2.
                        cameraDistance = 40f * density
                        rotationX = if (isSel) 2f else 15f
                    }
                    .shadow(if (isSel) 14.dp else 4.dp, RoundedCornerShape(22.dp))
                    .clip(RoundedCornerShape(22.dp))
                    .then(if (isSel) Modifier.border(3.dp, Brand, RoundedCornerShape(22.dp)) else Modifier)
                    .focusRequester(frs[i])
                    .onFocusChanged { fs ->
                        if (fs.isFocused) {
                            // The 16 ms delay lets roughly one frame pass, so layoutInfo reflects
                            // the newly focused item before the centre is measured.
                            scope.launch {
                                delay(16)
                                focusIdx.value = i
                                runCatching {
                                    val info = state.layoutInfo.visibleItemsInfo.find { it.index == i }
                                    if (info != null) {
                                        // Example: viewport 1000 px and item at offset 100 with
                                        // size 400 gives centre 300 and off 200; scrolling by -200
                                        // moves the item to 300..700, centred at 500. If the item
                                        // is not visible, nothing scrolls. runCatching swallows
                                        // any exception from the lookup or the scroll.
                                        val vw = state.layoutInfo.viewportEndOffset - state.layoutInfo.viewportStartOffset
                                        val off = (vw / 2) - (info.offset + info.size / 2)
                                        state.animateScrollBy(-off.toFloat(), spring(stiffness = Spring.StiffnessLow))
                                    }
                                }
                            }
                        }
                    }
                    .clickable {
                        // The first click on a card only moves focusIdx and scrolls to it. A click
                        // on the selected card opens card.key directly, unlike Enter, which sends
                        // non-live, non-vod cards to portals or start.
                        if (isSel) {
                            go(card.key)
                        } else {
                            focusIdx.value = i
                            scope.launch { state.animateScrollToItem(i) }
                        }
                    }
            ) {
                Image(
                    painter = painterResource(card.art),
                    contentDescription = null,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.fillMaxSize()
                )

                // Only the vod and live cards get an overlay above their artwork; other keys show
                // the art alone.
                when (card.key) {
                    "vod" -> PosterFan(st)
                    "live" -> LivePreview(st, isSel)
                }

                // The label sits on a translucent dark strip along the card's bottom edge, so it
                // stays readable over the artwork.
                Text(
                    card.label,
                    fontSize = 17.sp, fontWeight = FontWeight.SemiBold,
                    color = Color.White,
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .fillMaxWidth()
                        .background(Color(0xAA121316))
                        .padding(vertical = 9.dp),
                    textAlign = TextAlign.Center
                )
            }
        }
    }
}
