/*
 * Secondary sort key: the episode number orders files within the same season.
 */
package com.md.iptv

internal object EpisodeSelector : (SavedFile) -> Comparable<*> {
    override fun invoke(file: SavedFile): Comparable<*> {
        return file.episode
    }
}
