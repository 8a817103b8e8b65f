/*
 * Click handler that passes the saved file and the play callback to playDownloadsFile.
 */
package com.md.iptv

internal class PlayMoreFileAction(
    val file: SavedFile,
    val play: (Play) -> Unit,
) : Function0<Unit> {
    override fun invoke() {
        playDownloadsFile(play, file)
    }
}
