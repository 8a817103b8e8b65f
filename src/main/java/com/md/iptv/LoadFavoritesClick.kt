/*
 * Callback that starts a document picker whose chosen Uri goes to the launcher's registered result
 * handler.
 */
package com.md.iptv

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher

/**
 * Opens the system file-picker for importing a favorites JSON backup.
 *
 * The picker accepts any file type.
 *
 * @param loadFile Activity result launcher for opening a document.
 */
class LoadFavoritesClick(
    private val loadFile: ManagedActivityResultLauncher<Array<String>, Uri?>,
) : () -> Unit {
    override fun invoke() {
        // The array holds MIME types, and the wildcard allows any file, so the content is checked
        // only when it is read.
        loadFile.launch(arrayOf("*/*"))
    }
}
