/*
 * Compose UI for app updates, driven by shared state on Updater. UpdateDialog runs an automatic
 * check and, while Updater.found holds an update the user has not dismissed, shows its version and
 * notes, plus either download progress or a status line. UpdateCard starts a manual check and
 * shows the status text, or the installed version when there is none, with a spinner while
 * checking. Both treat a negative Updater.progress as meaning no download is running.
 */
package com.md.iptv

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/** Update check UI: a dialog when an update is found on launch + an inline card. */
@Composable
fun UpdateDialog() {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // The Unit key runs the check once when the dialog enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { Updater.autoCheck(ctx) }
    // Copied to a local so the null check smart-casts and the install lambda captures this exact
    // update.
    val k = Updater.found
    if (k != null && !Updater.dismissed) {
        // Tapping outside or pressing back closes the dialog only while no download is running.
        // The Later button has no such guard.
        AlertDialog(onDismissRequest = { if (Updater.progress < 0f) Updater.dismissed = true },
            confirmButton = {
                TextButton(enabled = Updater.progress < 0f, modifier = tvFocus(Modifier),
                    onClick = { scope.launch { Updater.install(ctx, k) } }) {}
            },
            dismissButton = {
                TextButton(onClick = { Updater.dismissed = true }) { Text("Later") }
            },
            title = { Text("Update available") },
            text = { Column {
                Text("Version ${k.version} is ready. You have ${Updater.current(ctx)}.")
                // Notes are cut to their first 300 characters so long release text cannot grow the
                // dialog without bound.
                if (k.notes.isNotBlank()) Text(k.notes.take(300),
                    modifier = Modifier.padding(top = 8.dp), color = Color.Gray,
                    style = MaterialTheme.typography.bodySmall)
                if (Updater.progress >= 0f) {
                    // Progress is read as a 0 to 1 fraction. For example, 0.42 shows "Downloading
                    // 42%". Because toInt truncates, 0.999 shows 99%.
                    LinearProgressIndicator(progress = { Updater.progress },
                        modifier = Modifier.fillMaxWidth().padding(top = 12.dp))
                    Text("Downloading ${(Updater.progress * 100).toInt()}%",
                        style = MaterialTheme.typography.bodySmall)
                } else if (Updater.status.isNotBlank())
                    // Status text appears only when no download is running, so it never competes
                    // with the progress bar.
                    Text(Updater.status, modifier = Modifier.padding(top = 8.dp),
                        style = MaterialTheme.typography.bodySmall)
                Text("Your settings and favorites are kept.",
                    modifier = Modifier.padding(top = 8.dp), color = Color.Gray,
                    style = MaterialTheme.typography.bodySmall)
            } })
    }
}

@Composable
fun UpdateCard(modifier: Modifier = Modifier) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    Card(modifier = modifier.fillMaxWidth()) {
        // The whole row is the click target. The true argument marks this as a manual check,
        // unlike autoCheck.
        Row(modifier = tvFocus(Modifier.fillMaxWidth())
            .clickable { scope.launch { Updater.check(ctx, true) } }.padding(16.dp),
            verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Default.SystemUpdate, null)
            Spacer(Modifier.width(14.dp))
            Column(Modifier.weight(1f)) {
                Text("Check for updates", style = MaterialTheme.typography.titleMedium)
                // A non-blank status replaces the version line, so check results show in place.
                Text(if (Updater.status.isNotBlank()) Updater.status else "Version ${Updater.current(ctx)}",
                    color = Color.Gray, style = MaterialTheme.typography.bodySmall)
            }
            if (Updater.checking) CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
            // found-update prompt is handled by the global UpdateDialog
        }
    }
}
