/*
 * Splits an episode token into movie, season and video ids. It takes the first non-blank cmd among
 * the entries for those ids and exchanges it for a URL with a vod create_link call inside a
 * stalker session.
 */
package com.md.iptv

import java.net.URLEncoder

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

/** Turn a stalker episode token into the episode's play URL. */
suspend fun stalkerEpisodeUrl(token: String, p: Portal): String = withContext(Dispatchers.IO) {
    // st|movieId|seasonId|videoId
    val mid = token.split("|")[1]; val sid = token.split("|")[2]; val vid = token.split("|")[3]
    Api.stalker(p) { s ->
        val q = "movie_id=$mid" + (if (sid.isNotEmpty()) "&season_id=$sid" else "") + "&episode_id=$vid"
        val cmd = Api.entries(s, q).firstNotNullOfOrNull { it.optString("cmd").takeIf(String::isNotBlank) }
            ?: error("No file found for this episode")
        // The URL is the text after the first space of js.cmd, and anything not starting with http
        // is rejected.
        val link = JSONObject(Api.get(
            "${s.api}?type=vod&action=create_link&cmd=${URLEncoder.encode(cmd, "UTF-8")}" +
            "&series=&forced_storage=undefined&disable_ad=0&download=0&JsHttpRequest=1-xml",
            s.headers))
            .optJSONObject("js")?.optString("cmd")?.substringAfter(" ")?.trim().orEmpty()
        if (!link.startsWith("http")) error("This episode isn't available from your provider right now")
        link
    }
}
