/*
 * The Downloads page under More: the storage bar, the download jobs, the saved movies and the saved
 * series grouped by show (seasons inside an expandable card). A saved file plays through the play
 * callback; deleting a whole show asks first. The saved list and free space are read again whenever
 * a job joins or leaves the job list.
 */
package com.md.iptv

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

@Composable
fun DownloadsScreen(st: AppState, onPlay: (Play) -> Unit) {
    val ctx = LocalContext.current
    val saved = remember { mutableStateOf(listOf<SavedFile>()) }
    val free = remember { mutableStateOf(0L) }
    val open = remember { mutableStateOf(setOf<String>()) }
    val confirmShow = remember { mutableStateOf<String?>(null) }
    val jobs = HlsDl.jobs.toList()
    LaunchedEffect(jobs.size) { refreshDownloads(ctx, saved, free) }
    // Files with a season or an episode number belong to a show; the rest are movies.
    val movies = saved.value.filter { it.season == 0 && it.episode == 0 }
    val shows = saved.value.filter { it.season > 0 || it.episode > 0 }.groupBy { it.group }.toSortedMap()
    LazyColumn(Modifier.fillMaxSize().padding(horizontal = 12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item { DownloadsUsageItem(saved.value.sumOf { it.size }, free) }
        if (jobs.isEmpty() && saved.value.isEmpty())
            item { Text("Nothing downloaded yet. Use Download on a movie or an episode.", color = Color.Gray) }
        if (jobs.isNotEmpty()) item { Text("Downloading", style = MaterialTheme.typography.titleMedium) }
        items(jobs.size, DownloadsJobKey(JobKey, jobs), DownloadsJobContentType(DownloadsJobNullContentType, jobs)) {
            DownloadsJobItemContent(jobs, ctx)(this, it)
        }
        if (movies.isNotEmpty()) item { Text("Movies", style = MaterialTheme.typography.titleMedium) }
        items(movies.size, DownloadsSavedKey(SavedFileKey, movies), DownloadsSavedContentType(DownloadsSavedNullContentType, movies)) {
            DownloadsSavedItemContent(movies, onPlay, saved)(this, it)
        }
        if (shows.isNotEmpty()) item { Text("Series", style = MaterialTheme.typography.titleMedium) }
        shows.forEach { (name, eps) -> item("s$name") { EpisodeItemContent(name, eps, open, onPlay, saved, confirmShow) } }
    }
    confirmShow.value?.let { name ->
        AlertDialog(
            onDismissRequest = DownloadsCancelConfirm(confirmShow),
            confirmButton = { TextButton(DownloadsDeleteShow(shows, name, saved, confirmShow)) { Text("Delete") } },
            dismissButton = { TextButton(DownloadsCancelConfirm(confirmShow)) { Text("Cancel") } },
            title = { Text("Delete every downloaded episode of $name?") },
        )
    }
}
