/*
 * Builds a TV live-channel browser for one scope: a category column on the left, the filtered
 * channel list in the middle, and a delayed mini preview with upcoming programs on the right. The
 * selected category, search text and scroll position are kept in AppState per scope, so coming
 * back to the same scope restores them. Adult categories pass through the PIN Gate before they can
 * become the current group. Focus moving onto a channel row sets sel, which drives the preview
 * effect; OK opens the channel together with the visible list. Long-press pins a category or
 * toggles a channel favorite.
 */
package com.md.iptv

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.ui.PlayerView
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun TvLiveScreen(st: AppState, all: List<Item>, scope: String, open: (Item, List<Item>) -> Unit) {
    val ctx = LocalContext.current
    // Not named scope, because the scope parameter is a String; this coroutine scope is tied to the
    // composition and backs the refresh button.
    val refreshScope = rememberCoroutineScope()
    // Arm a short focus-restore window for this scope; it closes again after two seconds.
    remember(scope) { st.restore.add(scope) }
    // TvRow may also remove the scope earlier, once a row has taken focus; removing it twice here
    // is harmless for a set-like collection.
    LaunchedEffect(scope) { delay(2000); st.restore.remove(scope) }
    // Not keyed on scope, so one gate instance serves every scope shown by this composable.
    val gate = remember { Gate() }
    // A category chosen on Home is taken once. An adult category stays closed until the PIN gate
    // below confirms it.
    val homeStart = remember(scope) { st.takeStart(scope) }
    // Example: Home passes "Adult X" while the lock is closed, so the group starts as "All"; the
    // effect below moves to "Adult X" only if the gate runs its callback.
    var group by remember(scope) {
        val start = homeStart ?: (st.tvGroup[scope] ?: "All")
        val blocked = AdultLock.isAdultName(start) && !AdultLock.open
        mutableStateOf(if (blocked) "All" else start)
    }
    LaunchedEffect(scope) {
        // The callback is the only place the Home choice is applied after the fallback, so an
        // unconfirmed adult category never becomes the group.
        if (homeStart != null) gate.ask(homeStart) { group = homeStart }
    }
    var query by remember(scope) { mutableStateOf(st.tvQuery[scope] ?: "") }
    var manage by remember { mutableStateOf(false) }
    var searching by remember { mutableStateOf(false) }
    // Writing the group and query back on every change is what lets a later visit to the same
    // scope start where this one left off.
    LaunchedEffect(group) { st.tvGroup[scope] = group }
    LaunchedEffect(query) { st.tvQuery[scope] = query }

    val pins = st.pins(scope)
    val hidden = st.hidden(scope)
    // Recounted only when the list instance changes; its keys are the only categories the screen
    // knows about.
    val counts = remember(all) { all.groupingBy { it.group }.eachCount() }
    // Pinned categories go to the top of the list (in the order they were pinned); the rest follow
    // alphabetically. A stale pin whose category is gone is ignored.
    val groups = remember(counts, pins) {
        val pinned = pins.filter { counts.containsKey(it) }
        pinned + counts.keys.filter { it !in pinned }.sorted()
    }
    val adultOpen = AdultLock.open
    // In "All", sortedBy is stable, so channels of pinned groups come first in pin order and the
    // rest keep their source order. A specific group skips the hidden and adult filters because
    // choosing it already passed the gate. An empty query matches every name, since contains("")
    // is true.
    val list = remember(all, group, query, hidden, pins, adultOpen) {
        // Adult channels only show in "All" when the adult lock is open.
        val base = if (group == "All") all.filter { it.group !in hidden && (adultOpen || !it.isAdultItem()) }
                       .sortedBy { pins.indexOf(it.group).let { i -> if (i < 0) Int.MAX_VALUE else i } }
                   else all.filter { it.group == group }
        base.filter { it.name.contains(query, ignoreCase = true) }
    }

    // Mini preview of the highlighted live channel.
    val preview = remember { Players.main(ctx) }
    var sel by remember { mutableStateOf<Item?>(null) }
    var previewing by remember { mutableStateOf<Item?>(null) }
    var now by remember { mutableStateOf<List<Prog>>(emptyList()) }
    // Records whether this screen ever loaded the player, so disposal does not stop a player it
    // never started.
    var previewStarted by remember { mutableStateOf(false) }
    // Any change of sel or st.previews cancels the running effect, including its delay, so fast
    // scrolling only loads the channel left highlighted for 1.5 seconds.
    LaunchedEffect(sel, st.previews) {
        val ch = sel ?: return@LaunchedEffect
        if (ch.kind != "live") { previewing = null; now = emptyList(); return@LaunchedEffect }
        // Wait until the highlight settles before loading the preview and the guide.
        delay(1500)
        // With no portal the effect leaves the previous preview and guide as they were.
        val portal = st.portal(ch.portalId) ?: return@LaunchedEffect
        // Clears the old channel's guide before the new one is fetched, so stale programs never
        // appear under the new name.
        now = emptyList()
        if (!st.previews) { previewing = null } else {
            try {
                val url = playable(portal, ch)
                preview.volume = 1f; Players.smallPicture(preview)
                preview.setMediaItem(MediaItem.fromUri(url)); preview.prepare(); preview.playWhenReady = true
                previewStarted = true
                // Marked as previewing only after playback setup succeeds. CancellationException
                // is rethrown so a newer selection can still cancel this run.
                previewing = ch
            } catch (e: CancellationException) { throw e } catch (_: Exception) {
                // The previous channel stops with its view, so its sound does not go on.
                if (previewStarted) preview.stop(); previewing = null
            }
        }
        // The program table is optional; a channel without a guide just shows no programs.
        val nowSec = System.currentTimeMillis() / 1000
        now = try { programs(ch, portal).filter { it.end > nowSec }.take(6) }
              catch (e: CancellationException) { throw e } catch (_: Exception) { emptyList() }
    }
    DisposableEffect(Unit) { onDispose { if (previewStarted) preview.stop() } }

    Row(Modifier.fillMaxSize().padding(10.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        // Left: search, category management, refresh and the category list.
        Column(Modifier.fillMaxHeight().width(200.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(2.dp)) {
                IconButton(onClick = { searching = true }, modifier = Modifier.tvFocus()) {
                    Text("⌕", color = Color.White, fontWeight = FontWeight.Bold)
                }
                IconButton(onClick = { manage = true }, modifier = Modifier.tvFocus()) {
                    Text("⚙", color = Color.White, fontWeight = FontWeight.Bold)
                }
                // Launched in refreshScope, so the sync is cancelled if this screen leaves the
                // composition.
                IconButton(onClick = { refreshScope.launch { subscriptionBarReload(st) } }, modifier = Modifier.tvFocus()) {
                    Text("↻", color = Color(0xFF34C759), fontWeight = FontWeight.Bold)
                }
            }
            LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                // "All" gets a null long action and is never locked, so it cannot be pinned or
                // gated.
                item { TvCat("All", group == "All", false, false, null) { group = "All" } }
                // Category names are unique because they come from the counts keys, which makes
                // them safe as lazy keys.
                items(groups, key = { it }) { c ->
                    TvCat(c, group == c, c in pins, AdultLock.isAdultName(c) && !adultOpen,
                        { toggleCat(st, scope, ctx, c) }) { gate.ask(c) { group = c } }
                }
            }
        }
        Column(Modifier.weight(1f).fillMaxHeight()) {
            Row(Modifier.fillMaxWidth().padding(bottom = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                // Example: group "News", query "bbc" and 12 matches give: News  |  "bbc"  (12).
                Text((if (group == "All") "All channels" else group) +
                        (if (query.isNotBlank()) "  |  \"$query\"" else "") + "  (${list.size})",
                    modifier = Modifier.weight(1f), fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
                if (query.isNotBlank()) {
                    TextButton(onClick = { query = "" }, modifier = Modifier.tvFocus()) { Text("Clear") }
                }
            }
            if (list.isEmpty()) {
                // Tells an empty source apart from filters that match nothing.
                Text(if (all.isEmpty()) "Nothing here yet." else "No channels match.",
                    modifier = Modifier.padding(8.dp), color = Color.Gray)
            }
            // The list state is stored under a per-scope key, so each scope keeps its own scroll
            // position.
            LazyColumn(Modifier.weight(1f), state = st.listState("tv_$scope")) {
                items(list, key = { it.key }) { ch ->
                    TvRow(st, ch, scope, ch == list.firstOrNull(), previewing?.key == ch.key,
                        { sel = it }) { open(it, list) }
                }
            }
            Text("OK = watch     hold OK or menu button = favorite (channel or category)     Back = home",
                modifier = Modifier.padding(top = 4.dp), color = Color.Gray, fontSize = 11.sp)
        }

        // Right: the mini preview of the highlighted channel and its upcoming programs.
        Column(Modifier.fillMaxHeight().width(340.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Box(Modifier.fillMaxWidth().aspectRatio(16 / 9f).clip(RoundedCornerShape(10.dp))
                    .background(Color.Black), contentAlignment = Alignment.Center) {
                if (previewing != null) {
                    // The factory runs once, binding the preview player to the view without
                    // on-screen controls.
                    AndroidView(factory = { c -> PlayerView(c).apply { player = preview; useController = false } },
                        modifier = Modifier.fillMaxSize())
                } else {
                    Text(if (!st.previews) "Previews are off (Setup)" else "Highlight a channel to preview it",
                        color = Color.Gray, fontSize = 12.sp)
                }
            }
            // A non-live selection still shows its name and group, but its guide is always empty.
            sel?.let { s ->
                Text("${if (s.num.isNotBlank()) s.num + "  " else ""}${s.name}", fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold, maxLines = 2, overflow = TextOverflow.Ellipsis)
                Text(s.group, fontSize = 11.sp, color = Color.Gray, maxLines = 1)
                // The first entry is the program on air now, drawn brighter and bolder than the
                // later ones.
                now.forEachIndexed { i, p ->
                    Text("${fmtTime(p.start)}  ${p.title.ifBlank { "No details" }}", fontSize = 12.sp,
                        color = if (i == 0) Color.White else Color.White.copy(0.75f),
                        fontWeight = if (i == 0) FontWeight.SemiBold else FontWeight.Normal,
                        maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
        }
    }

    GateDialog(gate)
    // A pick in the manager also goes through the gate; both callbacks close the manager first.
    if (manage) CategoryManager(st, scope, counts, { g -> manage = false; gate.ask(g) { group = g } }) { manage = false }
    if (searching) {
        // q is a draft: query changes only on OK, and Cancel or dismiss discards the draft.
        var q by remember { mutableStateOf(query) }
        val fr = remember { FocusRequester() }
        // runCatching keeps a focus request made before the field is attached from throwing.
        LaunchedEffect(Unit) { runCatching { fr.requestFocus() } }
        AlertDialog(onDismissRequest = { searching = false },
            confirmButton = { TextButton(onClick = { query = q; searching = false }, modifier = Modifier.tvFocus()) { Text("OK") } },
            dismissButton = { TextButton(onClick = { searching = false }, modifier = Modifier.tvFocus()) { Text("Cancel") } },
            title = { Text("Search channels") },
            text = { OutlinedTextField(value = q, onValueChange = { q = it }, singleLine = true,
                modifier = Modifier.focusRequester(fr).tvFocus()) })
    }
}

// Membership is read before the toggle so the Toast describes what the toggle just did.
fun toggleCat(st: AppState, scope: String, ctx: Context, g: String) {
    val was = g in st.pins(scope)
    st.togglePin(scope, g)
    Toast.makeText(ctx, if (was) "Removed from favorite categories: $g" else "Added to favorite categories: $g",
        Toast.LENGTH_SHORT).show()
}

// A category row. A pinned category shows a star. Plain OK calls onClick; long-press or the menu
// key calls onLong.
@Composable
fun TvCat(label: String, selected: Boolean, star: Boolean, locked: Boolean, onLong: (() -> Unit)?, onClick: () -> Unit) {
    // tvPress takes the long action first and the plain action second, matching the parameter
    // order here.
    Row(Modifier.fillMaxWidth().height(36.dp).clip(RoundedCornerShape(8.dp))
        .background(if (selected) Brand else Color(0x22FFFFFF))
        .tvFocus().tvPress(onLong, onClick).padding(horizontal = 8.dp),
        verticalAlignment = Alignment.CenterVertically) {
        // On the selected yellow background the star turns dark so it stays visible.
        if (star) { Icon(Icons.Default.Star, null, tint = if (selected) Color(0xFF16171A) else Brand, modifier = Modifier.size(14.dp)); Spacer(Modifier.width(4.dp)) }
        Text(label, color = if (selected) Color(0xFF16171A) else Color.White, maxLines = 1,
            overflow = TextOverflow.Ellipsis, fontSize = 13.sp, modifier = Modifier.weight(1f))
        // Only this lock icon has a content description, so screen readers announce the PIN state.
        if (locked) Icon(Icons.Default.Lock, "PIN protected", Modifier.size(14.dp),
            tint = if (selected) Color(0xFF16171A) else Color(0xFFFF8A65))
    }
}

// One channel line. OK or a tap plays; long-press or the menu key toggles the favorite and confirms
// it with a Toast.
@Composable
internal fun TvRow(st: AppState, i: Item, scope: String, isFirst: Boolean, active: Boolean,
    onFocus: (Item) -> Unit, onOpen: (Item) -> Unit) {
    val ctx = LocalContext.current
    val fr = remember { FocusRequester() }
    // Take focus only while this scope's restore window is still armed, and close it on success.
    LaunchedEffect(i.key) {
        // The && short-circuits, so the scope is removed only for a row that wantFocus accepts.
        // Because remove reports whether the scope was still present, only one row per restore
        // window claims focus.
        if (st.wantFocus(scope, i.key, isFirst) && st.restore.remove(scope)) {
            runCatching { fr.requestFocus() }
        }
    }
    Row(Modifier.fillMaxWidth().height(38.dp).clip(RoundedCornerShape(8.dp))
        .background(if (active) Color(0x33F5B800) else Color.Transparent)
        .focusRequester(fr)
        .onFocusChanged { if (it.isFocused) onFocus(i) }
        .tvFocus()
        .tvPress({ st.toggleFav(i)
                // Read after toggleFav, so the message reflects the new favorite state.
                Toast.makeText(ctx,
                    if (i.key in st.favs) "Added to favorites: ${i.name}" else "Removed from favorites: ${i.name}",
                    Toast.LENGTH_SHORT).show()
              }, { onOpen(i) })
        .padding(horizontal = 8.dp),
        verticalAlignment = Alignment.CenterVertically) {
        Text(i.num.ifBlank { "" }, color = Brand, fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold, modifier = Modifier.width(54.dp), maxLines = 1)
        Text(i.name, fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f))
        // A history icon marks channels with an archive, meaning archiveDays is greater than zero.
        if (i.archiveDays > 0)
            Icon(Icons.Default.History, null, tint = Color(0xFFFF8A65), modifier = Modifier.size(16.dp))
        // The heart is read from st.favs at composition, so it follows toggles made by the
        // long-press above.
        if (i.key in st.favs) {
            Spacer(Modifier.width(6.dp))
            Icon(Icons.Default.Favorite, "Favorite", tint = Color(0xFFFF5C7A), modifier = Modifier.size(16.dp))
        }
    }
}
