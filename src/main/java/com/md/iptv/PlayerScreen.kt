/*
 * The full-screen player. The shared main ExoPlayer plays in a TapPlayerView (tap: video only /
 * with the panel; pinch: picture size). The panel below shows the name and what's next, replay of
 * past programmes, a series' episodes, subtitles, picture size, background audio, download,
 * picture-in-picture and stream switching. Every piece gets the same state holders, one type each.
 */
package com.md.iptv

import android.app.Activity
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Build
import android.view.WindowManager
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.PictureInPicture
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material.icons.filled.Subtitles
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.compose.ui.viewinterop.AndroidView
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastSession
import java.io.File

/**
 * Owns all state for one playback. The caller changes what plays through onSwitch and removes the
 * screen through onClose. Holders remembered with item as key start fresh when another item
 * arrives. Holders remembered without a key, such as cast state, fit mode and subtitle language,
 * last as long as the screen stays in composition.
 */
@Composable
fun PlayerScreen(
    st: AppState,
    play: Play,
    onClose: () -> Unit,
    inPip: Boolean,
    enterPip: () -> Unit,
    onPlayingChange: (Boolean) -> Unit = {},
    onSwitch: (Play) -> Unit
) {
    val ctx = LocalContext.current
    // This is null when the context is not an Activity; the window and orientation setup below is
    // then skipped.
    val activity = ctx as? Activity
    val item = play.item
    // portal may be null, which hides replay, download, episodes and the Retry button, and stops
    // upcoming programmes from loading.
    val portal = st.portal(item.portalId)
    // Remembered without a key, so switching items reuses the same player instead of asking
    // Players.main again.
    val player = remember { Players.main(ctx) }
    val scope = rememberCoroutineScope()
    val setPlaying = onPlayingChange
    // The state holders every piece shares (casting included), one type each.
    val curUrl = remember(item) { mutableStateOf<String?>(null) }
    // Starts as the item's name; playerScreenPlayUrl replaces it, for example with "name -
    // programme" for catch-up.
    val title = remember(item) { mutableStateOf(item.name) }
    val err = remember(item) { mutableStateOf<String?>(null) }
    // Only the value true shows the 4K dialog at the bottom of the screen; null and false show
    // nothing.
    val warn4k = remember { mutableStateOf<Boolean?>(null) }
    val casting = remember { mutableStateOf(false) }
    val castName = remember { mutableStateOf<String?>(null) }
    val castFailed = remember { mutableStateOf<String?>(null) }
    val castSession = remember { mutableStateOf<CastSession?>(null) }
    val otherDev = remember { mutableStateOf<LanDevice?>(null) }
    val castCtx = remember { mutableStateOf<CastContext?>(null) }
    val leaving = remember { mutableStateOf(false) }
    val pickOther = remember { mutableStateOf(false) }
    val found = remember { mutableStateListOf<LanDevice>() }
    val scanning = remember { mutableStateOf(false) }
    val castPos = remember { mutableStateOf(0L) }
    // A one-slot array, so cast helpers can store the closure that resumeLocal later runs and then
    // resets to PlayerResumeLocalRefNoOp.
    val resumeLocalRef = remember { arrayOf<() -> Unit>(PlayerResumeLocalRefNoOp) }
    // These (key, label, hint) triples are the list that cycleFit steps through and
    // playerScreenFitName searches by key.
    val fitModes = remember { FitMode.values().map { Triple(it.key, it.label, it.hint) } }
    // The starting picture size comes from the saved preference; only its key is kept in state.
    val fitMode = remember { mutableStateOf(FitMode.load(PlayerVideoPrefReader(ctx)).key) }
    // While true, the panel is hidden and the video takes all the height; Back clears it before
    // closing the screen.
    val full = remember { mutableStateOf(false) }
    val ctlOn = remember { mutableStateOf(false) }
    val bg = remember { mutableStateOf(false) }
    val upcoming = remember(item) { mutableStateOf<List<Prog>>(emptyList()) }
    val replay = remember(item) { mutableStateOf<List<Prog>>(emptyList()) }
    val episodes = remember(item) { mutableStateOf<List<Episode>>(emptyList()) }
    val epBusy = remember(item) { mutableStateOf(false) }
    val epErr = remember(item) { mutableStateOf<String?>(null) }
    val showSubs = remember { mutableStateOf(false) }
    // Read once; when it is blank, the subtitles button never appears.
    val subKey = remember { Store.str(ctx, "os_key") }
    val subQ = remember(item) { mutableStateOf(item.name) }
    // Falls back to "en" when no language is stored.
    val subLang = remember { mutableStateOf(Store.str(ctx, "os_lang", "en")) }
    val subResults = remember(item) { mutableStateOf<List<Subs.Result>>(emptyList()) }
    val subBusy = remember { mutableStateOf(false) }
    val subMsg = remember { mutableStateOf<String?>(null) }
    val picker = remember { mutableStateOf(false) }

    // Full screen while the player is open: landscape, no system bars, into the cutout.
    DisposableEffect(Unit) {
        activity?.let {
            // layoutInDisplayCutoutMode exists only from API 28. The attributes object is assigned
            // back so that the window applies the change.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) it.window.attributes =
                it.window.attributes.also { lp -> lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES }
            // Sensor landscape lets the device turn between the two landscape sides but not to
            // portrait.
            it.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            WindowCompat.getInsetsController(it.window, it.window.decorView).hide(WindowInsetsCompat.Type.systemBars())
        }
        // Returned as the effect's dispose result, so it runs when PlayerScreen leaves
        // composition.
        ResetWindowEffect(activity, st)
    }
    // Casting: the Cast session's events, a LAN TV search when asked, and leaving ends any cast.
    DisposableEffect(Unit) {
        // castCtx.value is read right after this. If it is null, the listener is not registered
        // and the safe calls below do nothing.
        CastContextCallback(castCtx)(CastContext.getSharedInstance(ctx))
        val rmc = PlayerRmcCallback(castName, castFailed, castSession)
        // The listener gets the whole shared state so that session events can move playback
        // between phone and TV.
        val castListener = CastListener(rmc, ctx, castCtx, castSession, castName, casting, player, item, scope, otherDev, curUrl, castPos, title, resumeLocalRef, warn4k, castFailed, leaving, play, setPlaying, err, portal)
        castCtx.value?.sessionManager?.addSessionManagerListener(castListener, CastSession::class.java)
        // The dispose result receives the same listener and rmc objects that were registered here.
        CastDisposeEffect(castCtx.value?.sessionManager, castListener, rmc, ctx, leaving, casting, castSession)
    }
    DisposableEffect(Unit) { StopCastEffect(ctx) }
    // Each time pickOther turns true a scan starts; a change of the key cancels the previous
    // effect's coroutine.
    LaunchedEffect(pickOther.value) { if (pickOther.value) LanDiscovery.scan(ctx, found, scanning) }
    // Per stream: plain-words errors and keep-screen-on; leaving saves the resume point.
    DisposableEffect(item) {
        val listener = PlayerListener(err, activity)
        // Added once per item; the listener object is passed to PlayerDisposeEffect along with the
        // player.
        player.addListener(listener)
        // Because the effect is keyed on item, a switch runs the old item's dispose before the new
        // listener is added.
        PlayerDisposeEffect(player, listener, activity, item, ctx, bg)
    }
    // Restarts for each item and cancels the previous item's load if it is still running.
    LaunchedEffect(item) {
        Subs.base = Store.str(ctx, "subs_url", Subs.DEFAULT_BASE)
        // Series never play directly here. They only load episodes, and playback starts from the
        // episode list.
        if (item.kind == "series") {
            if (portal != null) LoadEpisodesAction(portal, scope, epBusy, epErr, item, episodes)()
            return@LaunchedEffect
        }
        // A programme picked in the guide plays from its catch-up address, as the replay list does.
        play.prog?.let { p -> if (portal != null) { PlayerItemClick(p, replay, portal, scope, item, player, ctx, setPlaying, curUrl, title, err, casting, otherDev, castPos, resumeLocalRef, castSession, warn4k, castFailed)(); return@LaunchedEffect } }
        // Stalker channels and movies get their address through create_link first.
        val u = try { portal.streamUrl(item) } catch (e: Exception) { err.value = Api.friendly(e.message); return@LaunchedEffect }
        // item.key is the resume key, so a movie reopens at the position last saved for it.
        playerScreenPlayUrl(item, player, ctx, setPlaying, curUrl, title, err, casting, scope, otherDev, castPos, resumeLocalRef, castSession, warn4k, castFailed, portal, u, item.key, item.name)
        // Programme info loads only for live channels and only after playback has been started.
        if (portal != null && item.kind == "live") loadUpcoming(portal, item, upcoming)
    }
    BackHandler { if (full.value) full.value = false else onClose() }

    // A downloaded subtitle joins the playing stream at its current position.
    val onApply = { f: File, lang: String ->
        player.currentMediaItem?.let { mi ->
            val sub = MediaItem.SubtitleConfiguration.Builder(Uri.fromFile(f)).setMimeType(MimeTypes.APPLICATION_SUBRIP)
                .setLanguage(lang).setSelectionFlags(C.SELECTION_FLAG_DEFAULT).build()
            // buildUpon keeps the URI and media id, and only the subtitle list is replaced.
            // Passing currentPosition keeps the same point. prepare is needed because setMediaItem
            // replaces the loaded media. With no current item, nothing is applied, but the form
            // still closes and the toast still shows.
            player.setMediaItem(mi.buildUpon().setSubtitleConfigurations(listOf(sub)).build(), player.currentPosition)
            player.prepare()
        }
        showSubs.value = false
        toast(ctx, "Subtitles: $lang")
    }
    // Previous / next in the list the stream was opened from.
    val idx = st.playlist.indexOfFirst { it.key == item.key }

    Column(Modifier.fillMaxSize().background(Color.Black)) {
        // With the panel shown, the video gets 0.55 of the height and the panel 0.45; in full
        // screen or PiP the video gets all of it.
        BoxWithConstraints(Modifier.fillMaxWidth().weight(if (full.value || inPip) 1f else 0.55f), contentAlignment = Alignment.Center) {
            // Invoked with this BoxWithConstraints scope, so the video box can read the space
            // available to it.
            PlayerVideoBox(inPip, st.tvMode, item, fitMode, full, ctx, player, ctlOn)(this)
        }
        // The panel is left out in full screen and PiP, leaving only the video.
        if (!full.value && !inPip) LazyColumn(Modifier.fillMaxWidth().weight(0.45f).padding(horizontal = 8.dp)) {
            item {
                Text(title.value, style = MaterialTheme.typography.titleMedium, color = Color.White)
                err.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                castFailed.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    IconButton(onClick = onClose, modifier = Modifier.tvFocus()) { Icon(Icons.Default.Close, "Close") }
                    // idx is -1 when the item is not in st.playlist, which hides both buttons. For
                    // example, with 3 entries and idx 2, only Previous shows.
                    if (idx > 0) IconButton(onClick = { onSwitch(Play(st.playlist[idx - 1])) }, modifier = Modifier.tvFocus()) { Icon(Icons.Default.SkipPrevious, "Previous") }
                    if (idx >= 0 && idx < st.playlist.size - 1) IconButton(onClick = { onSwitch(Play(st.playlist[idx + 1])) }, modifier = Modifier.tvFocus()) { Icon(Icons.Default.SkipNext, "Next") }
                    // The channel picker button appears only in TV mode for live channels.
                    if (st.tvMode && item.kind == "live") IconButton(onClick = { picker.value = true }, modifier = Modifier.tvFocus()) { Icon(Icons.Default.List, "Channels") }
                    // remember without keys keeps the first action; it stays current because the
                    // holders it captures are themselves remembered once.
                    IconButton(onClick = remember { CycleFitAction(fitMode, ctx, fitModes) }, modifier = Modifier.tvFocus()) { FitModeIcon(fitMode, fitModes) }
                    IconButton(onClick = remember { ToggleBackground(ctx, bg) }, modifier = Modifier.tvFocus()) { BackgroundAudioIcon(bg) }
                    // Subtitle search is offered only for non-live items, and only when a subtitle
                    // key is stored.
                    if (item.kind != "live" && subKey.isNotBlank()) IconButton(onClick = remember { SetShowSubsTrue(showSubs) }, modifier = Modifier.tvFocus()) { Icon(Icons.Default.Subtitles, "Subtitles") }
                    // The action is built anew on each recomposition; it fills replay, which
                    // PlayerLazyListContent lists below.
                    if (item.kind == "live" && item.archiveDays > 0) IconButton(onClick = LoadReplayAction(portal, scope, item, replay), modifier = Modifier.tvFocus()) { Icon(Icons.Default.History, "Replay") }
                    // Only movies can be downloaded, and only when their portal is known.
                    if (item.kind == "movie" && portal != null) IconButton(onClick = QueueDownloadAction(item, title, ctx, portal), modifier = Modifier.tvFocus()) { Icon(Icons.Default.Download, "Download") }
                    IconButton(onClick = enterPip, modifier = Modifier.tvFocus()) { Icon(Icons.Default.PictureInPicture, "Picture in picture") }
                    // The casting controls show only while Settings' "Cast to a TV" is on.
                    if (st.casting) {
                        // The factory is remembered, so the same CastButtonProvider builds the
                        // view.
                        AndroidView(factory = remember { CastButtonProvider(ctx) })
                        IconButton(onClick = remember { SetPickOtherTrue(pickOther) }, modifier = Modifier.tvFocus()) { CastIcon(otherDev) }
                    }
                }
                // This row appears only while casting is true.
                if (casting.value) Row(verticalAlignment = Alignment.CenterVertically) {
                    // Shows an empty name until the session reports one.
                    Text("Playing on ${castName.value.orEmpty()}", color = Color.White)
                    // Exit from a LAN TV stops it the way the picker's "Other device" does.
                    if (otherDev.value != null) TextButton(onClick = CastPickerOtherDeviceClick(pickOther, scope, otherDev, castPos, ctx, item, play, player, setPlaying, casting, curUrl, leaving, title, err, resumeLocalRef, castSession, warn4k, castFailed, portal), modifier = Modifier.tvFocus()) { Text("Exit") }
                    else LeaveTvButton(player, warn4k, casting, castCtx, pickOther)
                }
                // What's next on this channel.
                upcoming.value.forEach { p -> Text(fmtDayTime(p.start) + "  " + p.title, color = Color.LightGray) }
            }
            // The search form and its status message appear only while showSubs is true.
            if (showSubs.value) item {
                Column {
                    OutlinedTextField(subQ.value, SubtitleQuerySetter(subQ), label = { Text("Title") })
                    OutlinedTextField(subLang.value, SubtitleLangSetter(subLang), label = { Text("Language") })
                    // Disabled while a search runs, so a second search cannot start on top of the
                    // first.
                    Button(onClick = SubtitleSearchAction(scope, subBusy, subMsg, subKey, subQ, subLang, subResults), enabled = !subBusy.value, modifier = Modifier.tvFocus()) { Text("Search subtitles") }
                    subMsg.value?.let { Text(it, color = Color.LightGray) }
                }
            }
            // Results are added as separate list items below the form. onApply closes the form
            // once a subtitle is applied.
            if (showSubs.value) SubtitleResultsBuilder(subResults, subBusy, scope, subMsg, ctx, onApply, subKey, subLang)(this)
            // Each replay entry's click is a PlayerItemClick, which clears replay and so hides the
            // list again.
            if (portal != null) PlayerLazyListContent(replay.value, replay, portal, scope, item, player, ctx, setPlaying, curUrl, title, err, casting, otherDev, castPos, resumeLocalRef, castSession, warn4k, castFailed)(this)
            // Status row for series: a spinner while episodes load, then any error.
            if (item.kind == "series") item {
                if (epBusy.value) CircularProgressIndicator()
                epErr.value?.let { e ->
                    Text(e, color = MaterialTheme.colorScheme.error)
                    // Retry appears only together with an error and uses the same inputs as the
                    // first load.
                    if (portal != null) Button(onClick = RetryEpisodesAction(portal, scope, epBusy, epErr, item, episodes), modifier = Modifier.tvFocus()) { Text("Retry") }
                }
            }
            // Receives full so that episode playback can work with the full-screen state.
            if (portal != null) EpisodeListBuilder(episodes.value, item, st.tvMode, player, ctx, setPlaying, curUrl, title, err, casting, scope, otherDev, castPos, resumeLocalRef, castSession, warn4k, castFailed, portal, full)(this)
        }
    }
    // The device picker dialog stays open while pickOther is true; the LaunchedEffect above scans
    // for devices while it is open.
    if (pickOther.value) AlertDialog(onDismissRequest = CastPickerDismissClick(pickOther), title = { Text("Cast to another TV") },
        text = { DeviceListContent(found, scanning, pickOther, castSession, castCtx, otherDev, castName, casting, item, player, scope, curUrl, castPos, title, ctx, resumeLocalRef)() },
        confirmButton = { CastPickerOtherDeviceButton(otherDev, pickOther, scope, castPos, ctx, item, play, player, setPlaying, casting, curUrl, leaving, title, err, resumeLocalRef, castSession, warn4k, castFailed, portal)() },
        dismissButton = { CastPickerDismissButton(pickOther)() })
    // Dismissing the dialog and tapping "Keep on phone" run the same LeaveTvAction. The dialog
    // shows only when warn4k is true.
    if (warn4k.value == true) AlertDialog(onDismissRequest = LeaveTvAction(player, warn4k, casting, castCtx, pickOther), text = { Text("This stream is 4K; the TV may not play it.") },
        confirmButton = { TextButton(onClick = CastNowAction(true, warn4k, player, item, scope, otherDev, curUrl, castPos, title, ctx, resumeLocalRef, casting, castSession, castFailed)) { Text("Cast anyway") } },
        dismissButton = { TextButton(onClick = LeaveTvAction(player, warn4k, casting, castCtx, pickOther)) { Text("Keep on phone") } })
    // Choosing a channel closes the picker before switching to it.
    if (picker.value) TvChannelPicker(st, { picker.value = false }) { picker.value = false; onSwitch(Play(it)) }
}
