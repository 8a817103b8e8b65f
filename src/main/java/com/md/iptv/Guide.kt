/*
 * Draws a favourites-only programme guide: a time header and one programme row per favourite
 * channel, with both scrolling sideways together over a fixed six-hour window. The window and
 * "now" are worked out once, and each row gets the same start, end and scroll state, so the blocks
 * line up under the half-hour labels. Tapping a programme stores it in pickedProg, which opens a
 * dialog. The dialog calls open with either no programme (live or channel playback) or the picked
 * programme (catch-up replay).
 */
package com.md.iptv

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Composable
fun Guide(st: AppState, open: (Item, Prog?) -> Unit) {
    // Adult items appear only while AdultLock.open is true. The list is rebuilt only when the live
    // list, the favourites or the lock state changes.
    val favItems = remember(st.live, st.favs, AdultLock.open) {
        st.live.filter { it.key in st.favs && (AdultLock.open || !it.isAdultItem()) }
    }
    // Current time in epoch seconds. It is remembered, so it does not move forward while this
    // composable stays on screen, and the window does not slide.
    val now = remember { System.currentTimeMillis() / 1000 }
    val winSize = 21600L
    // The window opens one 30-minute slot before the slot containing "now".
    val winStart = remember { (now / 1800) * 1800 - 1800 }
    // Example: now = 6000 gives 6000 / 1800 = 3, so winStart = 3 * 1800 - 1800 = 3600 and winEnd =
    // 25200. That is twelve half-hour slots.
    val winEnd = winStart + winSize
    // One scroll state shared by the time header and every programme row.
    val hscroll = rememberScrollState(0)
    val nowTick = remember { mutableStateOf(0) }
    val pickedProg = remember { mutableStateOf<Pair<Item, Prog>?>(null) }
    // With no favourites, only the hint is shown and the function returns early. The header, the
    // rows and the dialog are never built.
    if (favItems.isEmpty()) {
        Text("Your guide shows your favorite channels. Tap the heart next to a channel on the Live tab to add it.", color = Color.Gray, modifier = Modifier.padding(16.dp))
        return
    }
    Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            // Shifts the labels right by NAME_W dp, so the first label starts after that left
            // strip.
            Spacer(Modifier.width(NAME_W.dp))
            Row(modifier = Modifier.horizontalScroll(hscroll), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                var t = winStart
                while (t < winEnd) {
                    // Each label box is 30 minutes at DP_PER_MIN, so 120 dp wide, and each step
                    // adds 1800 seconds.
                    Box(modifier = Modifier.width((DP_PER_MIN * 30f).dp).padding(horizontal = 4.dp, vertical = 4.dp), contentAlignment = Alignment.TopStart) {
                        Text(fmtTime(t), color = Color.Gray, style = MaterialTheme.typography.labelSmall)
                    }
                    t += 1800
                }
            }
        }
        LazyColumn(modifier = Modifier.fillMaxSize()) {
            // Rows are keyed by the item key, so a row keeps its identity when favourites are
            // added or removed.
            items(favItems, key = { it.key }) { ch ->
                RowProg(
                    item = ch,
                    st = st,
                    now = now,
                    nowTick = nowTick.value,
                    open = open,
                    hscroll = hscroll,
                    winStart = winStart,
                    winEnd = winEnd,
                    onPick = { pickedProg.value = it },
                )
            }
        }
    }
    // A programme running now offers live watching. A past programme offers replay only if the
    // channel keeps archive days and the programme is marked as archived. Anything else just opens
    // the channel.
    pickedProg.value?.let { (item, prog) ->
        val isCurrent = prog.start <= now && now < prog.end
        // The comparison is strict, so a programme ending exactly at now is neither current nor
        // past and gets "Watch channel".
        val isPast = prog.end < now
        val canCatchUp = isPast && item.archiveDays > 0 && prog.archive
        AlertDialog(
            onDismissRequest = { pickedProg.value = null },
            title = { Text(prog.title.ifBlank { item.name }) },
            text = { Text(item.name + "\n" + fmtDayTime(prog.start) + " - " + fmtTime(prog.end) + if (isPast && !canCatchUp) "\nCatch-up isn't available for this program." else "") },
            confirmButton = {
                if (isCurrent) TextButton({ pickedProg.value = null; open(item, null) }, modifier = Modifier.tvFocus()) { Text("Watch live") }
                else if (canCatchUp) TextButton({ pickedProg.value = null; open(item, prog) }, modifier = Modifier.tvFocus()) { Text("Replay") }
                else TextButton({ pickedProg.value = null; open(item, null) }, modifier = Modifier.tvFocus()) { Text("Watch channel") }
            },
            dismissButton = { TextButton({ pickedProg.value = null }, modifier = Modifier.tvFocus()) { Text("Close") } })
    }
}
/**
 * One favourite channel: its name (a tap watches it live) and its programmes as blocks on the
 * shared time grid, each block as wide as its minutes inside the window. The programmes come from
 * programs(item, portal), which fills Epg.cache; a tapped block goes to onPick.
 */
@Composable
private fun RowProg(item: Item, st: AppState, now: Long, nowTick: Int, open: (Item, Prog?) -> Unit,
    hscroll: ScrollState, winStart: Long, winEnd: Long, onPick: (Pair<Item, Prog>) -> Unit) {
    var progs by remember(item.key) { mutableStateOf(Epg.cache[item.key] ?: emptyList()) }
    // With no portal nothing is fetched and the row stays empty.
    LaunchedEffect(item.key) { st.portal(item.portalId)?.let { p -> progs = programs(item, p) } }
    Row(Modifier.fillMaxWidth().height(56.dp).padding(vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(item.name, maxLines = 2, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.width(NAME_W.dp).tvFocus().clickable { open(item, null) }.padding(horizontal = 6.dp))
        Row(Modifier.horizontalScroll(hscroll).fillMaxHeight()) {
            // t is where the last block ended; a gap before the next programme becomes a spacer.
            var t = winStart
            for (p in progs) {
                val s = maxOf(p.start, t); val e = minOf(p.end, winEnd)
                if (e <= s) continue
                if (s > t) Spacer(Modifier.width(((s - t) / 60f * DP_PER_MIN).dp))
                val onAir = p.start <= now && now < p.end
                Box(Modifier.width(((e - s) / 60f * DP_PER_MIN).dp).fillMaxHeight().padding(1.dp)
                    .clip(RoundedCornerShape(6.dp)).background(Color(if (onAir) 0x33F5B800 else 0x14FFFFFF))
                    .tvFocus().clickable { onPick(item to p) }.padding(horizontal = 6.dp, vertical = 4.dp)) {
                    Text(p.title.ifBlank { "No details" }, maxLines = 2, overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.labelSmall)
                }
                t = e
            }
            // Fills the rest of the window, so every row scrolls as far as the time header.
            if (t < winEnd) Spacer(Modifier.width(((winEnd - t) / 60f * DP_PER_MIN).dp))
        }
    }
}
private const val DP_PER_MIN = 4f
private const val NAME_W = 96

/**
 * Times are in seconds, so they are multiplied by 1000 for Date. The format uses the device locale
 * and the default time zone.
 */
fun fmtTime(sec: Long): String = tf.format(Date(sec * 1000))

/**
 * Builds a new formatter on each call and adds the short weekday in front of the time.
 */
fun fmtDayTime(sec: Long): String = SimpleDateFormat("EEE h:mm a", Locale.getDefault()).format(Date(sec * 1000))

private val tf = SimpleDateFormat("h:mm a", Locale.getDefault())
