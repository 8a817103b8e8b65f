/*
 * Shows the Video Club for the first Stalker portal and hands any other portal set to the shared
 * Browser. Two effects run in order: the category phase loads the category list and picks a start
 * category, then sets ready, which the paging effect waits for before it fetches page 1 and the
 * later pages of the chosen list. The selection, query, sort, items and paging live in st.vodUi,
 * while dialog flags and the category list are local state. Every category switch goes through
 * gate.ask, and GateDialog shows the gate's prompt. TV mode hands this state to TvVod; other
 * devices get a list pane with a detail pane beside it or over it.
 */
package com.md.iptv

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
// The member Api.vodCategories hides this extension, which drops the Stalker "*" (all) entry.
import com.md.iptv.vodCategories as stalkerVodCategories

@Composable
fun VodScreen(st: AppState, open: (Item) -> Unit) {
    // Only the first portal whose type is "stalker" is used; any later Stalker portals are ignored
    // here.
    val portal = st.portals.firstOrNull { it.type == "stalker" }
    // Non-Stalker portals use the shared browser.
    if (portal == null) { Browser(st, st.vod, "vod", null, open); return }
    // The list state is read from st rather than created with remember, so it is kept across
    // recompositions together with the paging position.
    val ui = st.vodUi
    val gate = remember { Gate() }
    // Starts from the per-portal VodCache entry, so a list fetched before is shown at once and no
    // request is made.
    var cats by remember { mutableStateOf(VodCache.cats[portal.id] ?: emptyList<Api.VodCat>()) }
    var ready by remember { mutableStateOf(false) }     // initial category phase settled
    var editingCats by remember { mutableStateOf(false) }
    var searching by remember { mutableStateOf(false) }
    var loading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    val pins = st.pins("vod")
    val wide = LocalConfiguration.current.let { it.screenWidthDp > it.screenHeightDp }
    val tv = st.tvMode
    // Mark the Video Club as restoring; cleared after a short delay.
    remember { st.restore.add("vod") }
    // Clears the "vod" restore mark 2500 ms after the screen first enters composition.
    LaunchedEffect(Unit) { delay(2500); st.restore.remove("vod") }

    // One category phase: load the cache-first list, then honour a menu
    // shortcut, else the first pinned category, and only THEN unlock loading.
    LaunchedEffect(portal.id) {
        // A fetch happens only when nothing was cached. Cancellation is rethrown so that leaving
        // the screen cancels the work, while any other failure leaves cats empty and shows a
        // friendly message.
        if (cats.isEmpty()) {
            try { cats = Api.stalkerVodCategories(portal); VodCache.cats[portal.id] = cats }
            catch (e: Exception) { if (e is CancellationException) throw e; error = Api.friendly(e.message) }
        }
        // The parent lock may have re-hidden Adult since this category was
        // picked, so the adult category is dropped.
        ui.cat?.let { if (it.title?.let(AdultLock::isAdultName) == true && !AdultLock.open) ui.cat = null }
        // A start name that matches no title falls back to All (null). A match is applied only
        // through the gate. Either way catInit is set, so the pinned default below never overrides
        // it later.
        st.takeStart("vod")?.let { name ->
            val t = cats.firstOrNull { it.title == name }; if (t == null) { ui.cat = null } else gate.ask(t.title) { ui.cat = t }; ui.catInit = true
        } ?: if (!ui.catInit) { ui.cat = cats.firstOrNull { pins.contains(it.title) && !AdultLock.isAdultName(it.title) }; ui.catInit = true } else Unit
        // Set last on purpose: the paging effect returns early until this is true, so it never
        // starts loading with a category that has not yet been chosen.
        ready = true
    }

    // Load the selected category: page 1 first, then the following pages.
    // Debounced by the search term, so typing doesn't fire a network call per key.
    LaunchedEffect(ui.cat, ui.query, ui.sortBy, ready) {
        if (!ready) return@LaunchedEffect
        val c = ui.cat
        // Identifies the exact list. For example, category 12, query "rocky", sort "added" and the
        // lock closed give "12|rocky|added|false", and All gives "null|rocky|added|false".
        val key = "${c?.id}|${ui.query}|${ui.sortBy}|${AdultLock.open}"
        // Fetch the first page of this exact list if we haven't already.
        if (ui.loadedFor != key || ui.items.isEmpty() || ui.page < ui.pages) {
            // Each keystroke restarts this effect and cancels the pending delay, so a search runs
            // only after 600 ms without typing.
            if (ui.query.isNotBlank()) delay(600)                       // debounce while typing only
            if (ui.loadedFor != key || ui.items.isEmpty()) {
                // Fetches page 1 for this key. A false result ends the pass, so no later pages are
                // requested after a failure.
                if (!load(portal, ui, wide, tv, { loading = it }, { error = it }, { cats = it }, 1, key)) return@LaunchedEffect
            }
        }
        // Keep pulling the next page while the list is still the one this
        // pass fetched.
        while (ui.page < ui.pages) {
            val live = ui.cat
            // The key is rebuilt from the live values. If the category, query, sort or lock
            // changed between pages, paging stops, so pages from a different list are not
            // appended.
            if (("${live?.id}|${ui.query}|${ui.sortBy}|${AdultLock.open}") != key) return@LaunchedEffect
            // Asks for ui.page + 1 each time. The loop ends only when ui.page reaches ui.pages or
            // load returns false.
            if (!load(portal, ui, wide, tv, { loading = it }, { error = it }, { cats = it }, ui.page + 1, key)) return@LaunchedEffect
        }
    }

    // Pinned categories follow the order of pins, not the server's order. For example, pins [B, A]
    // show B before A.
    val pinned = cats.filter { it.title in pins }.sortedBy { pins.indexOf(it.title) }

    if (tv) {
        TvVod(st, ui, cats, pinned, loading, error, ready, gate, { searching = true }, { editingCats = true }, open)
    } else {
        // Search, category rows and the item list; shared by both layouts below.
        val listPane: @Composable ColumnScope.() -> Unit = {
            OutlinedTextField(ui.query, { ui.query = it }, singleLine = true,
                placeholder = { Text("Search ${ui.cat?.title ?: "Video Club"}") },
                leadingIcon = { Icon(Icons.Default.Search, null) },
                modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp).tvFocus())
            // Sort row.
            LazyRow(contentPadding = PaddingValues(horizontal = 12.dp, vertical = 2.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                item {
                    SortMenu(current = ui.sortBy, onPick = { ui.sortBy = it })
                }
            }
            // Category row: the category manager, All, then the pinned categories.
            LazyRow(contentPadding = PaddingValues(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // This tile opens the category manager and never shows as selected.
                item { ListTile({ Text("Categories") }, selected = false,
                    onClick = { editingCats = true })
                }
                // All stands for no category (null) and goes through the gate like any other
                // switch.
                item { ListTile({ Text("All") }, selected = ui.cat == null,
                    onClick = { gate.ask("All") { ui.cat = null } })
                }
                items(pinned, key = { it.id }) { c ->
                    ListTile({ Text(c.title) }, selected = ui.cat?.id == c.id,
                        onClick = { gate.ask(c.title) { ui.cat = c } })
                }
            }
            if (pinned.isEmpty() && cats.isNotEmpty()) Text("Tip: tap Categories and star the ones you want here.",
                color = Color.Gray, modifier = Modifier.padding(horizontal = 14.dp, vertical = 2.dp), style = MaterialTheme.typography.bodySmall)
            error?.let { Text(it, color = Color(0xFFFF6B6B), modifier = Modifier.padding(12.dp)) }
            if (loading && ui.items.isEmpty()) LinearProgressIndicator(Modifier.fillMaxWidth().padding(vertical = 4.dp))
            if (!loading && ui.items.isEmpty() && error == null && ready) Text("Nothing found.", modifier = Modifier.padding(16.dp))
            LazyColumn(Modifier.fillMaxSize(), ui.list) {
                // Rows are keyed by portal and URL so they keep their identity as later pages are
                // appended. Tapping a row only selects it for the detail pane.
                items(ui.items, key = { "vod-${it.portalId}-${it.url}" }) { item ->
                    PosterCard(item, autoPlay = false, onOpen = { ui.selected = item })
                }
            }
        }
        // Wide screens: list on the left, detail pane on the right; otherwise
        // the detail covers the list.
        if (wide) {
            Row(Modifier.fillMaxSize()) {
                // With weights of 1.25 to 1, the list takes about 56% of the width.
                Column(Modifier.weight(1.25f).fillMaxHeight()) { listPane() }
                Box(Modifier.weight(1f).fillMaxHeight()) {
                    // The right pane stays empty until a row is picked. Close does nothing here
                    // because the pane is always on screen.
                    ui.selected?.let { sel ->
                        VodDetail(st, sel, true, onPlay = { open(sel) }, onClose = {})
                    }
                }
            }       // /Row
        } else {
            Box(Modifier.fillMaxSize()) {
                Column(Modifier.fillMaxSize()) { listPane() }
                ui.selected?.let { sel ->
                    BackHandler { ui.selected = null }
                    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                        VodDetail(st, sel, false, onPlay = { open(sel) }, onClose = { ui.selected = null })
                    }
                }
            }
        }
    }
    // Drawn outside the layout branches, so the gate prompt also appears in TV mode.
    GateDialog(gate)

    if (editingCats) {
        // Every category gets a count of -1.
        val counts = cats.associate { it.title to -1 }
        // Choosing a category closes the manager and then asks the gate. A title that matches
        // nothing selects All (null).
        CategoryManager(st, "vod", counts, { t -> editingCats = false; gate.ask(t) { ui.cat = cats.firstOrNull { it.title == t } } }) { editingCats = false }
    }

    if (searching) {
        // The dialog edits a copy, so ui.query, and with it the debounced load, changes only when
        // OK is pressed.
        val q = remember { mutableStateOf(ui.query) }
        val fr = remember { FocusRequester() }
        // runCatching absorbs the exception requestFocus throws if the field is not yet attached.
        LaunchedEffect(Unit) { runCatching { fr.requestFocus() } }
        AlertDialog(
            onDismissRequest = { searching = false },
            title = { Text("Search ${ui.cat?.title ?: "Video Club"}") },
            text = { OutlinedTextField(q.value, { q.value = it }, singleLine = true, modifier = Modifier.focusRequester(fr).tvFocus()) },
            confirmButton = { TextButton({ ui.query = q.value; searching = false }, Modifier.tvFocus()) { Text("OK") } },
            dismissButton = { TextButton({ searching = false }, Modifier.tvFocus()) { Text("Cancel") } })
    }

}

/** One page of the list in [ui]: wide layouts select the first item, TV never does. The category
 *  list the adult ids come from is the portal's cached one. */
internal suspend fun load(
    portal: Portal, ui: VodHolder, wide: Boolean, tv: Boolean, setLoading: (Boolean) -> Unit,
    setError: (String?) -> Unit, setCats: (List<Api.VodCat>) -> Unit, page: Int, key: String
): Boolean = loadPage(portal, ui, wide, tv, ForwardState(false, setLoading), ForwardState(null, setError),
    ForwardState(VodCache.cats[portal.id] ?: emptyList(), setCats), page, key)
