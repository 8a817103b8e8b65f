/*
 * Sorts playlist entries into movie or live by file extension, group name or URL path segment.
 */
package com.md.iptv

object M3u {
    private val MOVIE_EXT = listOf(".mp4", ".mkv", ".avi")

    fun isMovie(url: String, group: String): Boolean {
        // Fragment and query are cut first, so "Film.MKV?t=1" becomes "film.mkv" and matches.
        val u = url.trim().substringBefore('#').substringBefore('?').lowercase()
        if (MOVIE_EXT.any { u.endsWith(it) }) return true
        if (group.contains("movie", ignoreCase = true)) return true
        // The raw URL is checked case-sensitively, so "/Movie/" does not match.
        return Regex("/(movie|series)/").containsMatchIn(url)
    }

    fun kind(url: String, group: String): String = if (isMovie(url, group)) "movie" else "live"
}
