/*
 * Builds the television video-on-demand screen as one composable: a left column with search,
 * manage and sort buttons above a list of categories (pinned first, then the rest by title), and a
 * right panel showing the current category title, load status and a five-column grid of items.
 * Browsing state such as sort mode, query, selected category, items and grid scroll lives in the
 * shared VodHolder, so the buttons and cards read and write it directly and this function only
 * renders it. Choosing a card stores that item in local state, which draws a full-screen detail
 * overlay on top; Back clears it, and the overlay's action hands the item to open.
 */
package com.md.iptv

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.NewReleases
import androidx.compose.material.icons.filled.SortByAlpha
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** TV VOD browser + detail. */
@Composable
internal fun TvVod(
    state: AppState,
    holder: VodHolder,
    cats: List<Api.VodCat>,
    pinned: List<Api.VodCat>,
    loading: Boolean,
    err: String?,
    ready: Boolean,
    gate: Gate,
    onSearch: () -> Unit,
    onManage: () -> Unit,
    open: (Item) -> Unit
) {
    val unlocked = AdultLock.open
    val ctx = LocalContext.current
    // Categories that are not pinned, sorted by title
    val rest = remember(cats, pinned) {
        // Matching is by id, not by object, so a category counts as pinned whenever any pinned
        // entry shares its id; the result is recomputed only when cats or pinned change.
        cats.filterNot { c -> pinned.any { it.id == c.id } }.sortedBy { it.title }
    }
    // Item whose detail overlay is open, or null when only the browser is shown; it is plain
    // remembered state, so it resets if this composable leaves composition.
    var detail by remember { mutableStateOf<Item?>(null) }

    Box(Modifier.fillMaxSize()) {
        Row(
            Modifier
                .fillMaxSize()
                .padding(10.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Column(
                Modifier
                    .width(220.dp)
                    .fillMaxHeight(),
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                Row(horizontalArrangement = Arrangement.spacedBy(2.dp)) {
                    IconButton(onSearch, Modifier.tvFocus()) { GlyphSearch() }
                    IconButton(onManage, Modifier.tvFocus()) { GlyphSettings() }
                    // Flips between the two modes: "added" becomes "name", and any other value,
                    // "name" included, becomes "added".
                    IconButton(onClick = {
                        holder.sortBy = if (holder.sortBy == "added") "name" else "added"
                    }, modifier = Modifier.tvFocus()) {
                        // Icon and its content description both show the current mode, not the one
                        // the next press selects.
                        Icon(
                            if (holder.sortBy == "added") Icons.Default.NewReleases else Icons.Default.SortByAlpha,
                            if (holder.sortBy == "added") "Sort: Newest First" else "Sort: By Name",
                            tint = Brand
                        )
                    }
                }
                LazyColumn(
                    Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(3.dp)
                ) {
                    // Header row sits above the categories and scrolls with them.
                    item { VodHeader(holder) }
                    // Keys must be unique across the whole LazyColumn; pinned and rest never share
                    // an id because rest filters out pinned ids, but a duplicate id within cats
                    // itself would still clash.
                    items(pinned, key = { it.id }) { cat ->
                        VodCatItem(
                            cat,
                            holder,
                            unlocked,
                            gate,
                            state,
                            ctx
                        )
                    }
                    items(rest, key = { it.id }) { cat ->
                        VodCatItem(
                            cat,
                            holder,
                            unlocked,
                            gate,
                            state,
                            ctx
                        )
                    }
                }
            }
            Column(
                Modifier
                    .weight(1f)
                    .fillMaxHeight(),
                verticalArrangement = Arrangement.Top
            ) {
                Row(
                    Modifier.padding(bottom = 4.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The query is appended in quotes only when not blank, e.g. no category and
                    // query news gives All Video Club  |  "news".
                    val title = (holder.cat?.title ?: "All Video Club") +
                            if (holder.query.isNotBlank()) "  |  \"${holder.query}\"" else ""
                    Text(
                        title,
                        Modifier.weight(1f),
                        fontWeight = FontWeight.SemiBold,
                        fontSize = 15.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                    // The close button clears only the query; the selected category stays.
                    if (holder.query.isNotBlank()) {
                        TextButton(onClick = {
                            holder.query = ""
                        }, modifier = Modifier.tvFocus()) { GlyphClose() }
                    }
                }
                if (err != null) Text(err, color = Color(0xFFFF6B6B), fontSize = 12.sp)
                // Progress bar appears only while nothing is shown yet, so loading more with items
                // already present leaves the grid undisturbed.
                if (loading && holder.items.isEmpty()) LinearProgressIndicator(Modifier.fillMaxWidth())
                // All four conditions must hold; ready must be true, so the empty message cannot
                // appear before that flag is set, and an error replaces it.
                if (!loading && holder.items.isEmpty() && err == null && ready) Text(
                    "Nothing found.",
                    color = Color.Gray
                )
                // Scroll state comes from holder, so the grid position is kept in holder rather
                // than in this composable.
                LazyVerticalGrid(
                    GridCells.Fixed(5),
                    Modifier.weight(1f),
                    state = holder.grid,
                    contentPadding = PaddingValues(4.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // Cards are keyed by item id; the card's callback sets detail, which opens the
                    // overlay below.
                    items(holder.items, key = { it.key }) { item ->
                        VodItemCard(item, state, holder) { detail = it }
                    }
                }
            }
        }
        // TV detail overlay
        detail?.let { d ->
            BackHandler { detail = null }
            // Declared after the Row inside the Box, so it draws on top and its background fills
            // the screen over the browser.
            Surface(
                modifier = Modifier.fillMaxSize(),
                color = MaterialTheme.colorScheme.background
            ) {
                // Opening passes d to open but does not clear detail, so the overlay stays until
                // Back is pressed or this composable leaves composition.
                TvDetail(state, d) { open(d) }
            }
        }
    }
}

// Plain text glyphs of the TV buttons, as TvLive shows them.
@Composable fun GlyphSearch() = Text("⌕", color = Color.White, fontWeight = FontWeight.Bold)
@Composable fun GlyphSettings() = Text("⚙", color = Color.White, fontWeight = FontWeight.Bold)
@Composable fun GlyphClose() = Text("✕", color = Color.White, fontWeight = FontWeight.Bold)

/** The All row above the categories. */
@Composable fun VodHeader(holder: VodHolder) = AllCatItem(holder)()

/** One category row; pinned categories show their star. Long press pins or unpins. */
@Composable
fun VodCatItem(cat: Api.VodCat, holder: VodHolder, unlocked: Boolean, gate: Gate, state: AppState, ctx: Context) =
    if (cat.title in state.pins("vod")) PinnedVodCatItems(listOf(cat), holder, unlocked, gate, state, ctx)(0)
    else UnpinnedVodCatItems(listOf(cat), holder, unlocked, gate, state, ctx)(0)

/** One poster card of the grid; a click remembers it for focus restore and hands it to [onOpen]. */
@Composable
fun LazyGridItemScope.VodItemCard(item: Item, state: AppState, holder: VodHolder, onOpen: (Item) -> Unit) =
    VodItemContent(item, state, holder, remember { ForwardState<Item?>(null) { it?.let(onOpen) } })
