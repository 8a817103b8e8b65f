/*
 * Chooses the icon with the same state test CancelOrRemoveJobAction uses, so the symbol matches
 * what tapping does.
 */
package com.md.iptv

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/** Close (X) for waiting or running jobs, Delete otherwise. */
@Composable
internal fun JobActionIcon(job: HlsDl.Job) {
    // Unrecognized state strings fall to Delete, matching removal in the action.
    val cancels = job.state == "waiting" || job.state == "running"
    Icon(
        imageVector = (if (cancels) Icons.Default.Close else Icons.Default.Delete),
        contentDescription = if (cancels) "Cancel" else "Delete"
    )
}
