/*
 * Reads the picked document on the IO dispatcher, hands the text to the state's import and reports
 * the outcome through say.
 */
package com.md.iptv

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Reads a JSON favorites backup from [uri] and imports its channel and category favorites.
 *
 * On success the toast names how many of each were added; a null return from
 * [AppState.importFavs] signals a malformed file.  The JSON is read as UTF-8.
 *
 * @param context Used to open an [android.content.ContentResolver] input stream.
 * @param uri Content URI from the picker.
 * @param state Application state whose [AppState.importFavs] performs the merge.
 */
suspend fun loadFavoritesFile(
    context: Context,
    uri: Uri,
    state: AppState,
) {
        val text = withContext(Dispatchers.IO) {
            // A null stream (forced by !!) or a read error becomes null instead of throwing.
            runCatching { context.contentResolver.openInputStream(uri)!!.use { it.readBytes().decodeToString() } }.getOrNull()
        }
        // When the text is null the import is skipped, so both unreadable and rejected files end
        // on the same message.
        val counts = text?.let { state.importFavs(it) }
        // The first value of the pair counts channels and the second counts categories, so Pair(3,
        // 1) gives "Loaded 3 favorite channels and 1 favorite categories".
        toast(context, counts?.let { "Loaded ${it.first} favorite channels and ${it.second} favorite categories" } ?: "That is not a favorites file")
}
