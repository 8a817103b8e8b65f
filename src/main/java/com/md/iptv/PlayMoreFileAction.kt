/*
 * Click handler that passes saved file m and the play callback to playDownloadsFile.
 */
package com.md.iptv

internal class PlayMoreFileAction(
    val m: SavedFile,
    val play: (Play) -> Unit,
) : Function0<Unit> {
    override fun invoke() {
        playDownloadsFile(play, m)
    }
}
