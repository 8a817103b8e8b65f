/*
 * Renders the inside of one download job card by branching on the job's state string. "running"
 * shows a progress bar with a message or percentage, and "waiting" shows queue text. Any other
 * state is treated as ended and gets a red label. The buttons hand the job to RetryJobAction or
 * CancelOrRemoveJobAction.
 */
package com.md.iptv

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

// Card body for one download job: poster, title, status line and action buttons.
@Composable
internal fun ColumnScope.DownloadJobCardContent(
    job: HlsDl.Job,
    ctx: Context,
) {
    Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
        Poster(job.poster, Modifier.width(56.dp).height(80.dp))
        Spacer(Modifier.width(12.dp))
        // weight(1f) makes the text column fill the width left between the fixed poster and the
        // trailing buttons.
        Column(Modifier.weight(1f)) {
            Text(job.title, maxLines = 2, overflow = TextOverflow.Ellipsis)
            if (job.state == "running") {
                // The total > 0 guard avoids dividing by zero before the size is known. For
                // example, done 30 of total 120 gives 0.25.
                LinearProgressIndicator(
                    progress = { if (job.total > 0) job.done.toFloat() / job.total else 0f },
                    modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
                )
                // A non-blank message takes priority. Otherwise the percentage uses integer math
                // with the multiply first, so 30 of 120 gives 3000 / 120 = 25%. A zero total shows
                // "Starting...".
                Text(
                    if (!job.msg.isBlank()) job.msg else if (job.total > 0) "${(job.done * 100) / job.total}%" else "Starting...",
                    color = Color.Gray,
                    style = MaterialTheme.typography.bodySmall,
                )
            } else if (job.state == "waiting") {
                Text("Waiting for its turn...", color = Color.Gray, style = MaterialTheme.typography.bodySmall)
            } else {
                // Only "failed" is labelled Failed, and every other state here reads Cancelled. A
                // non-blank message is appended after a colon.
                Text(
                    (if (job.state == "failed") "Failed" else "Cancelled") + if (!job.msg.isBlank()) ": " + job.msg else "",
                    color = Color(0xFFFF6B6B),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        // Retry is only offered for jobs that ended without finishing.
        if (job.state == "failed" || job.state == "cancelled") {
            IconButton(onClick = RetryJobAction(ctx, job), modifier = Modifier.tvFocus()) {
                Icon(Icons.Default.Refresh, null)
            }
        }
        IconButton(onClick = CancelOrRemoveJobAction(job), modifier = Modifier.tvFocus()) {
            // Active jobs get a Close icon and ended jobs get a Delete icon, but both call the
            // same CancelOrRemoveJobAction.
            Icon(if (job.state == "running" || job.state == "waiting") Icons.Default.Close else Icons.Default.Delete, null)
        }
    }
}
