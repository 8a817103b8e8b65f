/*
 * Builds the Episode list of a stalker series. Each episode carries an "st|movie|season|video"
 * token, which stalkerEpisodeUrl later splits.
 */
package com.md.iptv

/** The season → episode list of one series, built inside one session. */
internal class StalkerEpisodesLoader(private val item: Item) : (Api.Session) -> ArrayList<Episode> {
    override fun invoke(s: Api.Session): ArrayList<Episode> {
        val out = ArrayList<Episode>()
        val root = Api.entries(s, "movie_id=${item.url}")
        // When any entry is flagged as a season, root entries without that flag are skipped.
        val seasons = root.filter { Api.truthy(it, "is_season") }
        if (seasons.isEmpty())   // no seasons: the entries are the episodes
            root.forEach { ep -> out += Episode(ep.optString("name"), "st|${item.url}||${ep.optString("id")}") }
        seasons.forEach { se ->
            Api.entries(s, "movie_id=${item.url}&season_id=${se.optString("id")}").forEach { ep ->
                out += Episode("${se.optString("name")} - ${ep.optString("name")}".trim(' ', '-'),
                    "st|${item.url}|${se.optString("id")}|${ep.optString("id")}")
            }
        }
        return out
    }
}
