/*
 * Draws one download job, picked by index, inside a full-width Material3 Card and hands the job
 * and the Context on to DownloadJobCardContent.
 */
package com.md.iptv

import android.content.Context
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

// List item for one running download job.
class DownloadsJobItemContent(
    private val items: List<HlsDl.Job>,
    private val ctx: Context
) {

    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // List indexing throws IndexOutOfBoundsException when index lies outside items.
        val job = items[index]
        Card(modifier = Modifier.fillMaxWidth()) {
            DownloadJobCardContent(job, ctx)
        }
    }
}
