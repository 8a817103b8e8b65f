/*
 * Renders a TV guide that lists only favorite live channels, hiding adult ones unless AdultLock is
 * open, beside a schedule panel for whichever row has focus. TvGuideScreen builds the list and
 * holds the selected item and an epgTick counter. Each GuideRow fetches its channel's programs
 * when Epg.cache has no entry, then calls onLoaded to bump epgTick so both panels redraw. Focus
 * restore shares the st.restore set: the screen adds "guide" on entry and drops it after two
 * seconds, a clicked row re-adds it, and the first row that st.wantFocus accepts consumes it.
 */
package com.md.iptv

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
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
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay


/** TV Guide: favorites-only list + right-side schedule for the highlighted channel. */
@Composable
fun TvGuideScreen(st: AppState, open: (Item, List<Item>) -> Unit) {
    // Recomputed only when the live list, the favorites or the adult lock state changes; the
    // filter keeps the order of st.live.
    val favItems = remember(st.live, st.favs, AdultLock.open) {
        st.live.filter { st.favs.contains(it.key) && (AdultLock.open || !it.isAdultItem()) }
    }
    // Stays null until a row gains focus, so the right panel shows a prompt until then.
    var selected by remember { mutableStateOf<Item?>(null) }
    var epgTick by remember { mutableStateOf(0) }   // bump to redraw when EPG arrives

    // Allow a saved row to take focus only during the first moments after the screen opens.
    val restoreKey = "guide"
    // Wrapping the add in remember runs it once when the screen enters composition, so later
    // recompositions don't re-add the token after the timed removal.
    remember { st.restore.add(restoreKey) }
    // After two seconds a row that loads late can no longer take focus; if a row already consumed
    // the token, this remove does nothing.
    LaunchedEffect(Unit) { delay(2000); st.restore.remove(restoreKey) }

    if (favItems.isEmpty()) {
        Column(Modifier.fillMaxSize().padding(40.dp), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
            Text("Your TV Guide shows your favorite channels", fontWeight = FontWeight.SemiBold, fontSize = 22.sp)
            Spacer(Modifier.height(10.dp))
            Text("Open Live TV, highlight a channel and hold OK (or press the menu button) to add it to your favorites.",
                color = Color.Gray, fontSize = 15.sp)
        }
        return
    }

    // Epoch seconds, the unit that program start and end are compared in; it is read at
    // composition, so the time only advances when something recomposes.
    val nowSec = System.currentTimeMillis() / 1000
    epgTick // read so the schedule panel recomposes when EPG data arrives

    Row(Modifier.fillMaxSize().padding(10.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        // Left: favorites-only channel list.
        Column(Modifier.weight(1.3f).fillMaxHeight()) {
            Text("TV Guide  (${favItems.size} favorite channel${if (favItems.size == 1) "" else "s"})",
                modifier = Modifier.padding(bottom = 4.dp), fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            LazyColumn(modifier = Modifier.weight(1f), state = st.listState("tv_guide")) {
                items(favItems.size, key = { favItems[it].key }) { idx ->
                    val item = favItems[idx]
                    // Only the first favorite is flagged, and the flag is passed on to
                    // st.wantFocus.
                    val autoFocus = favItems.first().key == item.key
                    GuideRow(st, item, autoFocus, epgTick,
                        onFocus = { selected = it },
                        onLoaded = { epgTick++ },
                        onOpen = { open(item, favItems) })
                }
            }
            Text("OK = watch     Back = home",
                modifier = Modifier.padding(top = 4.dp), color = Color.Gray, fontSize = 11.sp)
        }

        // Right: schedule for the selected channel
        Column(Modifier.weight(1f).fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(5.dp)) {
            val sel = selected
            if (sel == null) {
                Text("Highlight a channel to see its schedule", color = Color.Gray)
            } else {
                Text((if (sel.num.isNotBlank()) "${sel.num}  " else "") + sel.name,
                    fontSize = 18.sp, fontWeight = FontWeight.SemiBold, maxLines = 2, overflow = TextOverflow.Ellipsis)
                // The strict end > nowSec drops programs that have already finished, including one
                // ending exactly now.
                val progs = (Epg.cache[sel.key] ?: emptyList()).filter { it.end > nowSec }
                if (progs.isEmpty()) {
                    // A missing cache entry means the fetch is still pending, while an empty or
                    // fully past list means the provider gave nothing current.
                    Text(if (Epg.cache[sel.key] == null) "Loading schedule..." else "No schedule from your provider for this channel",
                        color = Color.Gray, fontSize = 13.sp)
                }
                // Shows at most ten entries, with the first tinted in the brand colour and tagged
                // NOW.
                progs.take(10).forEachIndexed { i, p ->
                    Column(
                        Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp))
                            .background(Color(if (i == 0) 0x33F5B800 else 0x14FFFFFF))
                            .padding(horizontal = 10.dp, vertical = 6.dp)
                    ) {
                        Text(fmtTime(p.start) + " - " + fmtTime(p.end) + (if (i == 0) "   NOW" else ""),
                            color = if (i == 0) Brand else Color.Gray, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
                        Text(p.title.ifBlank { "No details" }, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                }
            }
        }
    }
}

@Composable
private fun GuideRow(st: AppState, item: Item, autoFocus: Boolean, tick: Int, onFocus: (Item) -> Unit, onLoaded: () -> Unit, onOpen: () -> Unit) {
    val req = remember { FocusRequester() }
    // Keyed on item.key so it reruns if the row is reused for another channel; the fetch is
    // skipped whenever the cache has an entry, even an empty one.
    LaunchedEffect(item.key) {
        // Focus moves only if wantFocus agrees and the "guide" token is still present; removing it
        // means one row at most takes focus per restore, and runCatching absorbs a failed request.
        if (st.wantFocus("guide", item.key, autoFocus) && st.restore.remove("guide")) runCatching { req.requestFocus() }
        if (Epg.cache[item.key] == null) {
            // If no portal is found, nothing is fetched, onLoaded never runs and the row keeps
            // showing "...".
            st.portal(item.portalId)?.let { p -> programs(item, p); onLoaded() }
        }
    }
    tick // read so the row recomposes when EPG data arrives
    val nowSec = System.currentTimeMillis() / 1000
    val progs = Epg.cache[item.key] ?: emptyList()
    // now is the first program covering nowSec; next is the first one starting at or after now's
    // end, or after nowSec if nothing is on air. For example, with now from 20:00 to 21:00, next
    // is the first program starting at 21:00 or later.
    val now = progs.firstOrNull { it.start <= nowSec && it.end > nowSec }
    val next = progs.firstOrNull { it.start >= (now?.end ?: nowSec) }

    Row(
        Modifier.fillMaxWidth().height(58.dp).clip(RoundedCornerShape(8.dp)).focusRequester(req)
            .onFocusChanged { if (it.isFocused) onFocus(item) }
            .tvFocus()
            .clickable {
                // Records this channel and re-adds the token so the row can regain focus when the
                // guide is shown again.
                st.lastKey["guide"] = item.key
                st.restore.add("guide")
                onOpen()
            }.padding(horizontal = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(item.num, modifier = Modifier.width(54.dp), color = Brand, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
        Column(Modifier.width(190.dp)) {
            Text(item.name, maxLines = 1, overflow = TextOverflow.Ellipsis, fontSize = 15.sp)
        }
        Column(Modifier.weight(1f)) {
            val nowLine = if (now != null) "${fmtTime(now.start)}  ${now.title.ifBlank { "No details" }}"
                else if (Epg.cache[item.key] == null) "..." else "No guide data"
            Text(nowLine, maxLines = 1, overflow = TextOverflow.Ellipsis, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            Text(if (next != null) "Next ${fmtTime(next.start)}  ${next.title.ifBlank { "No details" }}" else "",
                maxLines = 1, overflow = TextOverflow.Ellipsis, fontSize = 12.sp, color = Color.Gray)
            // The end > start guard avoids dividing by zero. For example, start 1000, end 4600 and
            // nowSec 1900 give 900 / 3600 = 0.25.
            if (now != null && now.end > now.start) {
                val progress = ((nowSec - now.start).toFloat() / (now.end - now.start)).coerceIn(0f, 1f)
                LinearProgressIndicator(progress = { progress }, modifier = Modifier.fillMaxWidth().height(3.dp).padding(top = 2.dp), color = Brand)
            }
        }
    }
}
