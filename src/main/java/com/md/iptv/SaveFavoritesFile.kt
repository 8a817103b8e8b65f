/*
 * Writes the exported favorites JSON to the chosen document on the IO dispatcher and reports
 * success or failure in one message.
 */
package com.md.iptv

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Serializes all favorite channels and categories to JSON and writes them to [uri].
 *
 * Uses a "wt" (write / truncate) mode so stale content is replaced in full.
 * Success or failure is reported via [say].
 *
 * @param context Used to open an [android.content.ContentResolver] output stream.
 * @param uri Content URI from the createDocument save picker.
 * @param state Application state whose [AppState.exportFavs] provides the JSON body.
 */
suspend fun saveFavoritesFile(
    context: Context,
    uri: Uri,
    state: AppState,
) {
        val ok = withContext(Dispatchers.IO) {
            runCatching {
                // exportFavs runs inside runCatching, so an exception from it, a null stream or a
                // write error all count as failure.
                context.contentResolver.openOutputStream(uri, "wt")!!.use { it.write(state.exportFavs().encodeToByteArray()) }
            }.isSuccess
        }
        toast(context, if (ok) "Favorites saved" else "Could not save the file")
}
