/*
 * Builds a series' episode list: Stalker portals go through StalkerEpisodesLoader, and every other
 * type reads the Xtream get_series_info episodes object into labelled playback URLs.
 */
package com.md.iptv

import org.json.JSONObject

internal suspend fun episodesFor(portal: Portal, series: Item): List<Episode> {
    if (portal.type == "stalker") return Api.stalker(portal, StalkerEpisodesLoader(series))
    val base = portal.url.trimEnd(*charArrayOf())
    val eps = JSONObject(Api.xtreamApi(portal, "get_series_info", "&series_id=${series.url}")).optJSONObject("episodes") ?: return emptyList()
    val out = mutableListOf<Episode>()
    // Season keys sort numerically, so "10" follows "9"; a non-numeric key sorts as 0.
    for (season in eps.keys().asSequence().sortedBy { it.toIntOrNull() ?: 0 }) {
        val arr = eps.getJSONArray(season)
        for (i in 0 until arr.length()) {
            val e = arr.getJSONObject(i)
            val ext = e.optString("container_extension", "")
            // The label joins season key and episode number with no separator, so season "2" and
            // episode "5" give "25 Title".
            out += Episode("$season${e.optString("episode_num")} ${e.optString("title")}", "$base/series/${portal.user}/${portal.pass}/${e.get("")}.$ext")
        }
    }
    return out
}
