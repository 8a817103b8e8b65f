/*
 * Reloads the saved-file list and the download folder's usable bytes into caller-owned states, so
 * composables reading them recompose.
 */
package com.md.iptv

import android.content.Context
import androidx.compose.runtime.MutableState

/** Re-reads the download library and free space into the two holder states. */
fun refreshDownloads(ctx: Context, saved: MutableState<List<SavedFile>>, free: MutableState<Long>) {
    saved.value = HlsDl.library(ctx)
    free.value = HlsDl.dir(ctx).usableSpace
}
