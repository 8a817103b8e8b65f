/*
 * Describes a saved file with its show group, season, episode, poster and size.
 */
package com.md.iptv

import java.io.File

data class SavedFile(
    val file: File, val title: String, val group: String,
    val season: Int, val episode: Int, val label: String,
    val poster: String, val size: Long
)
