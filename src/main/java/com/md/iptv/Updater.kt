/*
 * Compose UI for app updates, driven by shared state on Updater. UpdateDialog runs an automatic
 * check and, while Updater.found holds an update the user has not dismissed, shows its version and
 * notes, plus either download progress or a status line. UpdateCard starts a manual check and
 * shows the status text, or the installed version when there is none, with a spinner while
 * checking. Both treat a negative Updater.progress as meaning no download is running.
 */
package com.md.iptv

import android.content.Context
import android.content.Intent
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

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
    val update = Updater.found
    if (update != null && !Updater.dismissed) {
        // Tapping outside or pressing back closes the dialog only while no download is running.
        // The Later button has no such guard.
        AlertDialog(onDismissRequest = { if (Updater.progress < 0f) Updater.dismissed = true },
            confirmButton = {
                TextButton(enabled = Updater.progress < 0f, modifier = Modifier.tvFocus(),
                    onClick = { scope.launch { Updater.install(ctx, update) } }) {}
            },
            dismissButton = {
                TextButton(onClick = { Updater.dismissed = true }) { Text("Later") }
            },
            title = { Text("Update available") },
            text = { Column {
                Text("Version ${update.version} is ready. You have ${Updater.current(ctx)}.")
                // Notes are cut to their first 300 characters so long release text cannot grow the
                // dialog without bound.
                if (update.notes.isNotBlank()) Text(update.notes.take(300),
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
        Row(modifier = Modifier.fillMaxWidth().tvFocus()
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

/**
 * The update check. Asks the update server (its address is the "update_url" setting) for the
 * newest version, its notes and its package; downloads the package with progress and hands it to
 * the system installer. Every field the UI reads is Compose state.
 */
object Updater {
    const val URL = "https://iptvplayer.example/iptv/update.json"

    class Found(val version: String, val notes: String, val apk: String)

    var found by mutableStateOf<Found?>(null)
    var dismissed by mutableStateOf(false)
    var progress by mutableStateOf(-1f)
    var status by mutableStateOf("")
    var checking by mutableStateOf(false)

    fun current(ctx: Context): String =
        ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName.orEmpty()

    /** "1.10" is newer than "1.9": numeric parts compared in order, missing parts count as 0. */
    fun newer(a: String, b: String): Boolean {
        val x = a.split('.').map { it.toIntOrNull() ?: 0 }; val y = b.split('.').map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(x.size, y.size)) {
            val d = x.getOrElse(i) { 0 } - y.getOrElse(i) { 0 }
            if (d != 0) return d > 0
        }
        return false
    }

    /** The launch check: quiet, and skipped once an update is known. */
    suspend fun autoCheck(ctx: Context) { if (found == null) check(ctx, false) }

    /** A manual check reports its outcome in status; the launch check stays quiet on no update or failure. */
    suspend fun check(ctx: Context, manual: Boolean) {
        checking = true; if (manual) status = "Checking for updates..."
        try {
            val f = withContext(Dispatchers.IO) {
                Api.http.newCall(Request.Builder().url(Store.str(ctx, "update_url", URL)).build()).execute().use { r ->
                    if (!r.isSuccessful) error("HTTP ${r.code}")
                    val o = JSONObject(r.body!!.string())
                    Found(o.getString("version"), o.optString("notes"), r.request.url.resolve(o.getString("apk")).toString())
                }
            }
            if (newer(f.version, current(ctx))) { found = f; dismissed = false; status = "Version ${f.version} is available." }
            else { found = null; status = if (manual) "You have the latest version." else "" }
        } catch (e: Exception) { if (manual) status = Api.friendly(e.message) }
        checking = false
    }

    /** Downloads the package into the cache (progress 0..1), then starts the system installer. */
    suspend fun install(ctx: Context, found: Found) {
        progress = 0f; status = ""
        try {
            val apk = File(ctx.cacheDir, "updates/update.apk").apply { parentFile!!.mkdirs() }
            withContext(Dispatchers.IO) {
                Api.http.newCall(Request.Builder().url(found.apk).build()).execute().use { r ->
                    if (!r.isSuccessful) error("HTTP ${r.code}")
                    val total = r.body!!.contentLength(); var done = 0L; val buf = ByteArray(16 * 1024)
                    r.body!!.byteStream().use { inp -> apk.outputStream().use { out ->
                        while (true) {
                            val n = inp.read(buf); if (n < 0) break
                            out.write(buf, 0, n); done += n
                            if (total > 0) progress = done.toFloat() / total
                        }
                    } }
                }
            }
            val uri = FileProvider.getUriForFile(ctx, ctx.packageName + ".files", apk)
            ctx.startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: Exception) { status = Api.friendly(e.message) }
        progress = -1f
    }
}
