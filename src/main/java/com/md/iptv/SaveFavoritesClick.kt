/*
 * Callback that starts a create-document flow; the chosen Uri goes to the launcher's registered
 * result handler, not to this class.
 */
package com.md.iptv

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher

/**
 * Opens the system file-save dialog for exporting the favorites list as a JSON backup.
 *
 * The [saveFile] launcher opens with the filename "MDsIPTV-favorites.json" pre-filled.
 *
 * @param saveFile Activity result launcher for creating the document.
 */
class SaveFavoritesClick(
    private val saveFile: ManagedActivityResultLauncher<String, Uri?>,
) : () -> Unit {
    override fun invoke() {
        // The string is only the suggested file name, which the user may change.
        saveFile.launch("MDsIPTV-favorites.json")
    }
}
