/*
 * The Settings page under More: layout (auto / TV / phone), casting and channel previews, the
 * default picture size, the subtitle login that SubtitleResultsBuilder reads, the adult PIN (only
 * while the adult section is open, so changing it takes the current one), favourites backup
 * to a file and back, refreshing the channels, the update check and the legal notice.
 */
package com.md.iptv

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@Composable
fun SettingsScreen(st: AppState) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val save = remember { SettingsPickSaver(ctx) }
    var fit by remember { mutableStateOf(FitMode.load(PlayerVideoPrefReader(ctx))) }
    var osUser by remember { mutableStateOf(Store.str(ctx, "os_user")) }
    var osPass by remember { mutableStateOf(Store.str(ctx, "os_pass")) }
    var osKey by remember { mutableStateOf(Store.str(ctx, "os_key")) }
    var adultPin by remember { mutableStateOf(AdultLock.pin(ctx)) }
    // Both file jobs end on a toast, so they run on the main thread.
    val saveFile = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/json")) { uri ->
        if (uri != null) scope.launch(Dispatchers.Main) { saveFavoritesFile(ctx, uri, st) }
    }
    val loadFile = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) scope.launch(Dispatchers.Main) { loadFavoritesFile(ctx, uri, st) }
    }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("Layout", style = MaterialTheme.typography.titleMedium)
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            listOf("auto" to "Auto", "tv" to "TV", "phone" to "Phone").forEach { (k, l) ->
                FilterChip(st.layout == k, ChooseLayoutAction(st, k), { Text(l) }, Modifier.tvFocus())
            }
        }
        SettingSwitch("Cast to a TV", st.casting, ToggleCastingAction(st))
        SettingSwitch("Channel previews", st.previews, TogglePreviewsAction(st))
        Text("Default picture size", style = MaterialTheme.typography.titleMedium)
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            FitMode.values().forEach { m ->
                FilterChip(fit == m, { fit = m; FitMode.save(m, save) }, { Text(m.label) }, Modifier.tvFocus())
            }
        }
        Text("Subtitles (OpenSubtitles.com login)", style = MaterialTheme.typography.titleMedium)
        SetupField("Subtitle user", osUser) { osUser = it; save("os_user", it) }
        SetupField("Subtitle password", osPass, true) { osPass = it; save("os_pass", it) }
        SetupField("Subtitle API key", osKey) { osKey = it; save("os_key", it) }
        // The PIN dialog takes four digits, so only a four-digit PIN is stored.
        if (AdultLock.open) SetupField("Adult PIN (4 digits)", adultPin, true) {
            adultPin = it; if (it.length == 4 && it.all(Char::isDigit)) save("adult_pin", it)
        }
        Text("Favourites", style = MaterialTheme.typography.titleMedium)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(SaveFavoritesClick(saveFile), Modifier.tvFocus()) { Text("Back up favourites") }
            OutlinedButton(LoadFavoritesClick(loadFile), Modifier.tvFocus()) { Text("Restore favourites") }
        }
        OutlinedButton(ReloadClick(scope, st), Modifier.tvFocus()) { Text("Refresh channels") }
        UpdateCard()
        LegalCard()
    }
}

/** A settings row that flips one switch; the whole row is the click target. */
@Composable
private fun SettingSwitch(label: String, on: Boolean, flip: () -> Unit) {
    Row(Modifier.fillMaxWidth().tvFocus().clickable(onClick = flip).padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f))
        Switch(on, null)
    }
}
