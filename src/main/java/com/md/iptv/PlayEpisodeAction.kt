/*
 * Click handler that passes one saved episode and the play callback to playDownloadsFile.
 */
package com.md.iptv

internal class PlayEpisodeAction(
    val file: SavedFile,
    val play: (Play) -> Unit,
) : Function0<Unit> {
    override fun invoke() {
        playDownloadsFile(play, file)
    }
}
