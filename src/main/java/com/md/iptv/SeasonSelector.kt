/*
 * Primary sort key for episodes: it returns the season, for use with compareBy.
 */
package com.md.iptv

internal object SeasonSelector : (SavedFile) -> Comparable<*> {
    override fun invoke(file: SavedFile): Comparable<*> {
        return file.season
    }
}
