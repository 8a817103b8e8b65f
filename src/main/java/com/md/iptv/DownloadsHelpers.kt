/*
 * The one helper each for what the downloads pieces call under several names: a byte size as text,
 * playing a saved file, and queueing a download from the player.
 */
package com.md.iptv

import android.content.Context
import android.net.Uri
import java.util.Locale

/** Byte count as text, e.g. 1536 gives "1 KB" and 3221225472 gives "3.0 GB". */
fun formatSize(b: Long): String = when {
    b >= 1L shl 30 -> String.format(Locale.US, "%.1f GB", b / 1073741824.0)
    b >= 1L shl 20 -> String.format(Locale.US, "%.1f MB", b / 1048576.0)
    else -> "${b / 1024} KB"
}

/** Plays a saved file offline: a Play whose item's address is the file. */
fun playDownloadsFile(play: (Play) -> Unit, f: SavedFile) =
    play(Play(Item("dl|" + f.file.name, f.title, f.poster, f.group, Uri.fromFile(f.file).toString(), "movie", "")))

/** Queues the movie or episode at [url] and shows the engine's answer; a Stalker address is resolved when the job starts. */
fun playerScreenQueueDownload(item: Item, ctx: Context, portal: Portal, url: String, title: String) =
    toast(ctx, HlsDl.enqueue(ctx, title, "", 0, 0, item.logo) {
        if (url.startsWith("st|")) stalkerEpisodeUrl(url, portal) else playable(portal, item.copy(url = url))
    })
