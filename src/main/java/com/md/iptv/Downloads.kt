/*
 * Wraps the system DownloadManager. enqueue turns a URL and title into a request saved under the
 * app's external Movies directory and returns a message for the user. rows reads back every
 * download the manager reports, and remove drops one by id.
 */
package com.md.iptv

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Environment

/** Downloads VOD to the app's external Movies dir via the system DownloadManager. */
object Downloads {
    private fun dm(c: Context) = c.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager

    // For example, ".../film.mkv?t=1" gives mkv, and ".../film" matches nothing, so it falls
    // back to mp4.
    internal fun ext(url: String) = Regex("""\.(mp4|mkv|avi|mov|m4v|mpg|ts)(\?|$)""").find(url)?.groupValues?.get(1) ?: "mp4"
    // For example, "Film: 1/2" becomes "Film_ 1_2"; the result is cut to 80 characters.
    internal fun safeName(title: String) = title.replace(Regex("""[^A-Za-z0-9 ._-]"""), "_").take(80)

    fun enqueue(c: Context, url: String, title: String): String {
        // Any URL containing .m3u8 anywhere is refused before a request is built.
        if (url.contains(".m3u8")) return "This is a live-style HLS stream and can't be downloaded."
        val ext = ext(url)
        val safe = safeName(title)
        val req = DownloadManager.Request(Uri.parse(url))
            .setTitle(title)
            .addRequestHeader("User-Agent", Api.UA)
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setDestinationInExternalFilesDir(c, Environment.DIRECTORY_MOVIES, "$safe.$ext")
        dm(c).enqueue(req)
        return "Download started: $title"
    }

    data class Row(
        val id: Long, val title: String, val status: Int,
        val done: Long, val total: Long, val uri: String?
    )

    fun rows(c: Context): List<Row> {
        val out = ArrayList<Row>()
        /**
         * use closes the cursor even if a column lookup throws.
         */
        dm(c).query(DownloadManager.Query()).use { cur ->
            while (cur.moveToNext()) {
                fun s(k: String) = cur.getString(cur.getColumnIndexOrThrow(k))
                fun l(k: String) = cur.getLong(cur.getColumnIndexOrThrow(k))
                out.add(
                    Row(
                        l(DownloadManager.COLUMN_ID), s(DownloadManager.COLUMN_TITLE) ?: "Download",
                        l(DownloadManager.COLUMN_STATUS).toInt(),
                        l(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR),
                        l(DownloadManager.COLUMN_TOTAL_SIZE_BYTES),
                        s(DownloadManager.COLUMN_LOCAL_URI)
                    )
                )
            }
        }
        /**
         * Rows are ordered by id, highest first.
         */
        return out.sortedByDescending { it.id }
    }

    fun remove(c: Context, id: Long) {
        dm(c).remove(id)
    }
}
