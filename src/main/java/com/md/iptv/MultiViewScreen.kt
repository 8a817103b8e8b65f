/*
 * Multi view: four live channels at once in a 2x2 grid, each tile on its own small player (capped
 * at SD, a quarter of a full-HD screen). A tile stays empty until a channel is picked for it through
 * the search; its speaker makes it the audible tile, a tap on its picture hands the channel to the
 * main player, and leaving the screen frees every tile player.
 */
package com.md.iptv

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.view.WindowManager
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeOff
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.ui.PlayerView
import kotlinx.coroutines.launch

private const val TILES = 4

@Composable
fun MultiViewScreen(st: AppState, onOpen: (Play) -> Unit) {
    val ctx = LocalContext.current
    val players = remember { List(TILES) { Players.make(ctx, focus = false) } }
    // An empty tile holds an item without an address.
    val slots = remember { mutableStateListOf(*Array(TILES) { Item("", "", "", "", "", "live", "") }) }
    val errs = remember { mutableStateListOf(*arrayOfNulls<String>(TILES)) }
    val tries = remember { IntArray(TILES) }
    val audio = remember { mutableStateOf(0) }
    val picking = remember { mutableStateOf(-1) }
    val query = remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    DisposableEffect(Unit) {
        val window = (ctx as? Activity)?.window
        window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        val main = Handler(Looper.getMainLooper())
        players.forEachIndexed { i, p -> p.addListener(MultiViewPlayerListener(tries, i, main, errs, p)) }
        MultiViewDisposeEffect(window, players)
    }
    if (picking.value >= 0) {
        BackHandler(onBack = ClearPickingAction(picking))
        Column(Modifier.fillMaxSize()) {
            OutlinedTextField(query.value, SearchQueryUpdater(query), Modifier.fillMaxWidth().padding(8.dp).tvFocus(),
                singleLine = true, placeholder = { Text("Search channels") })
            LazyColumn(Modifier.fillMaxSize(), content = SearchResults(st, query, slots, scope, picking, players, errs))
        }
    } else Column(Modifier.fillMaxSize()) {
        for (r in 0 until TILES / 2) Row(Modifier.weight(1f)) {
            for (i in r * 2 until r * 2 + 2) Box(Modifier.weight(1f).fillMaxHeight().padding(2.dp).background(Color.Black)) {
                val item = slots[i]
                if (item.url.isEmpty()) Text("Pick a channel", Modifier.fillMaxSize().tvFocus().clickable { picking.value = i }.padding(10.dp), color = Color.White)
                else {
                    AndroidView(factory = { c -> PlayerView(c).apply { player = players[i]; useController = false } },
                        modifier = Modifier.fillMaxSize())
                    // A tap opens the channel in the main player; on a failed tile it starts the channel again.
                    Box(Modifier.matchParentSize().tvFocus().clickable {
                        if (errs[i] == null) onOpen(Play(item)) else scope.launch { MultiViewPrepare(st.portal(item.portalId), item, players, i, audio)() }
                    })
                    Text(errs[i] ?: item.name, Modifier.align(Alignment.TopStart).padding(6.dp), color = Color.White, maxLines = 3)
                    IconButton({ audio.value = i; players.forEachIndexed { j, p -> p.volume = if (j == i) 1f else 0f } },
                        Modifier.align(Alignment.BottomEnd)) {
                        Icon(if (audio.value == i) Icons.AutoMirrored.Filled.VolumeUp else Icons.AutoMirrored.Filled.VolumeOff,
                            if (audio.value == i) "Sound on" else "Sound off", tint = Color.White)
                    }
                }
            }
        }
    }
}
