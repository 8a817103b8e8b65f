/*
 * Composables for browsing one scope's items and managing its categories. Browser narrows the list
 * by a search box, the selected group chip, pinned order, hidden groups and the adult lock, and
 * draws each survivor with ItemRow. Every group switch except going back to All goes through a
 * Gate, whose dialog is GateDialog. That covers Home's preselected category, pinned chips and
 * picks made in CategoryManager. Pins and hidden groups come from AppState per scope, so Browser
 * and CategoryManager read the same lists.
 */
package com.md.iptv

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import coil.compose.AsyncImage

/**
 * Browser is the screen body for one scope; open receives a tapped item, and highlight marks the
 * row whose key matches it.
 */
@Composable
fun Browser(st: AppState, all: List<Item>, scope: String, highlight: String? = null, open: (Item) -> Unit) {
    // Keyed on scope, so switching scope clears the search text.
    var query by remember(scope) { mutableStateOf("") }
    val gate = remember { Gate() } // confirms category switches before they apply

    // Category chosen on Home: open straight into that group.
    val fromHome = remember(scope) { st.takeStart(scope) }
    // Every new scope starts on All; a category chosen on Home is not set here but only once the
    // gate runs the callback below.
    var group by remember(scope) { mutableStateOf("All") }
    // Runs once per scope; if the gate never invokes the callback, group stays All.
    LaunchedEffect(scope) { if (fromHome != null) gate.ask(fromHome) { group = fromHome } }
    // Read outside remember and passed as a key, so visible recomputes when the lock opens or
    // closes.
    val adultVisible = AdultLock.open
    var manage by remember { mutableStateOf(false) }
    val pins = st.pins(scope)
    val hidden = st.hidden(scope)
    // Item count per group, e.g. items in A, A, B give {A=2, B=1}; recomputed only when a new list
    // instance arrives.
    val counts = remember(all) { all.groupingBy { it.group }.eachCount() }

    // Pinned categories the provider still carries, in chosen order.
    val pinned = pins.filter { it in counts }
    // sortedBy is stable, so with pins [News, Sport] News items come first, then Sport, then every
    // unpinned group (index -1 mapped to Int.MAX_VALUE) in its original order. A chosen group is
    // filtered only by name. The name match ignores case, and an empty query keeps everything.
    val visible = remember(all, query, group, pins, hidden, adultVisible) {
        (if (group == "All")
            // In All view hidden groups never show; adult items
            // only appear once the shared lock is open.
            all.filter { it.group !in hidden && (adultVisible || !it.isAdultItem()) }
               .sortedBy { x -> pins.indexOf(x.group).let { i -> if (i < 0) Int.MAX_VALUE else i } }
        else all.filter { it.group == group })
           .filter { it.name.contains(query, true) }
    }

    // Search first, then the chips.
    OutlinedTextField(
        query, { query = it }, singleLine = true, leadingIcon = { Icon(Icons.Default.Search, null) },
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp).tvFocus(),
        placeholder = { Text("Search") }
    )
    // All first, then the pins in chosen order, then the current group if it
    // isn't pinned, then the category manager.
    LazyRow(contentPadding = PaddingValues(horizontal = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Returning to All applies at once without asking the gate.
        item { Chip("All", group == "All") { group = "All" } }
        // Pinned chips switch only through the gate.
        items(pinned) { c -> Chip(c, group == c) { gate.ask(c) { group = c } } }
        // Keeps an unpinned active group visible as a chip; tapping it returns to All.
        if (group != "All" && group !in pinned) item { Chip(group, true) { group = "All" } }
        // The count covers every group the provider carries, hidden ones included.
        item { Chip("Categories (${counts.size})") { manage = true } }
    }
    // Nudge the newcomer toward pinning once there are enough groups to matter.
    if (pinned.isEmpty() && counts.size > 5)
        // Shown only while nothing is pinned and there are more than five groups.
        Text("Tip: tap Categories and star the ones you want at the top.",
            color = Color.Gray, style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 2.dp))
    // Tests the full list, not the filtered one, and waits for loading to end; a search with no
    // matches shows no message.
    if (all.isEmpty() && !st.loading)
        Text("Nothing here yet.", modifier = Modifier.padding(16.dp))

    // Keyed by the item key so reused cells never show a stale row.
    LazyColumn(Modifier.fillMaxSize()) {
        // Lazy lists reject duplicate keys, so every item key must be unique within the list.
        items(visible, key = { it.key }) { item ->
            ItemRow(st, item, open, selected = item.key == highlight)
        }
    }
    // Gate confirmation dialog.
    GateDialog(gate)

    // Picking closes the manager first, then the chosen group goes through the same gate as the
    // chips.
    if (manage) CategoryManager(st, scope, counts, onPick = { g ->
        manage = false
        gate.ask(g) { group = g }
    }, onClose = { manage = false })
}

/**
 * One clickable row per item: a number badge or logo tile, name and group, a catch-up marker, and
 * a favourite toggle.
 */
@Composable
fun ItemRow(st: AppState, i: Item, open: (Item) -> Unit, selected: Boolean = false) {
    Row(Modifier.fillMaxWidth().background(if (selected) Color(0x33F5B800) else Color.Transparent)
            .tvFocus()
            .clickable { open(i) }.padding(horizontal = 12.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically) {
        // A live item with a non-blank number and no http logo shows its number as a badge.
        // Anything else gets a 48 dp tile that stays empty unless the logo is an http(s) URL.
        if (i.kind == "live" && i.num.isNotBlank() && !i.logo.startsWith("http")) {
            Box(Modifier.width(52.dp).height(34.dp).clip(RoundedCornerShape(6.dp)).background(Color(0xFF2A2B31)),
                contentAlignment = Alignment.Center) {
                Text(i.num, color = Brand, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
            }
        } else Box(Modifier.size(48.dp).clip(MaterialTheme.shapes.small).background(Color(0xFF2A2B31)),
            contentAlignment = Alignment.TopStart) {
            if (i.logo.startsWith("http")) AsyncImage(model = i.logo,
                contentDescription = null, modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit)
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(i.name, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(i.group, color = Color.Gray, maxLines = 1,
                style = MaterialTheme.typography.bodySmall)
        }
        // Any positive archive length counts as catch-up.
        if (i.archiveDays > 0) {
            Icon(Icons.Default.History, "Catch-up available",
                Modifier.size(18.dp), tint = Color(0xFFFF8A65))
        }
        // The heart is its own focus target, so toggling a favourite does not open the item. Its
        // icon and tint follow membership in st.favs on each recomposition.
        IconButton(onClick = { st.toggleFav(i) },
            modifier = Modifier.tvFocus()) {
            Icon(if (i.key in st.favs) Icons.Default.Favorite else Icons.Default.FavoriteBorder,
                "Favorite",
                tint = if (i.key in st.favs) Color(0xFFFF5C7A) else Color.Gray)
        }
    }
}

/** Dialog to pick, pin and hide categories. Owns the search query and derives
 *  the pinned and remaining category lists; CategoryManagerContent renders them. */
@Composable fun CategoryManager(st: AppState, scope: String, counts: Map<String, Int>,
    onPick: (String) -> Unit, onClose: () -> Unit) {
    // Not keyed, so the filter text lasts only while the dialog stays composed.
    val q = remember { mutableStateOf("") }
    val pins = st.pins(scope)
    val hidden = st.hidden(scope)
    // Keeps the user's pin order and drops pins the provider no longer carries.
    val pinned = pins.filter { it in counts && (q.value.isEmpty() || it.contains(q.value, true)) }
    // Unpinned groups sorted by natural String order, so uppercase sorts before lowercase; hidden
    // groups stay listed here.
    val rest = counts.keys.sorted().filter { it !in pins && (q.value.isEmpty() || it.contains(q.value, true)) }
    Dialog(onDismissRequest = onClose) {
        // The dialog takes 88% of the height so the weighted list scrolls while the Close button
        // stays on screen.
        Surface(Modifier.fillMaxWidth().fillMaxHeight(0.88f), MaterialTheme.shapes.large) {
            CategoryManagerContent(onClose, q, pinned, rest, pins, onPick, hidden, counts, st, scope)
        }
    }
}
