/*
 * Deletes the stored file through HlsDl.delete first. It then assigns a new list without that
 * entry, so readers of saved see the change.
 */
package com.md.iptv

import androidx.compose.runtime.MutableState

// Deletes the file from storage and drops it from the saved list.
internal class DeleteFileAction(
    val file: SavedFile,
    val saved: MutableState<List<SavedFile>>,
) : Function0<Unit> {
    override fun invoke() {
        HlsDl.delete(file.file)
        saved.value = saved.value - file
    }
}
