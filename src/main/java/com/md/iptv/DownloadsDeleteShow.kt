/*
 * Callback that deletes a series: it removes the files listed for the name, then separately
 * filters the saved list.
 */
package com.md.iptv

import androidx.compose.runtime.MutableState
import java.util.SortedMap

/**
 * Deletes a downloaded series: removes its files from disk, drops its episode records from the
 * saved list and closes the confirmation dialog.
 */
class DownloadsDeleteShow(
    private val shows: SortedMap<String, List<SavedFile>>,
    private val name: String,
    private val saved: MutableState<List<SavedFile>>,
    private val confirmShow: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
            shows[name]?.forEach { HlsDl.delete(it.file) }
            // Only records of this group with a season or episode above zero are dropped, so a
            // record with both at zero stays in the list.
            saved.value = saved.value.filter { !(it.group == name && (it.season > 0 || it.episode > 0)) }
            confirmShow.value = null
    }
}
