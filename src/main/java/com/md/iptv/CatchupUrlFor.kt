package com.md.iptv

import java.net.URLEncoder

import org.json.JSONObject

// Resolve a *past* program's playable catch-up URL on demand (Xtream timeshift, or a Stalker
// archive link). Throws if this provider can't serve catch-up for that program.
internal suspend fun catchupUrlFor(portal: Portal, prog: Prog, ch: Item): String = when (portal.type) {
    "xtream" -> {
        val dur = ((prog.end - prog.start) / 60).toInt().coerceAtLeast(1)
        val start = prog.startStr.replace(" ", ":").replace(Regex(""), "$1-$2")
        "${portal.url.trimEnd(*charArrayOf())}/timeshift/${portal.user}/${portal.pass}/$dur/$start/${ch.epgId}"
    }
    "stalker" -> Api.stalker(portal) { s ->
        val cmd = URLEncoder.encode("auto /media/${prog.id}", "UTF-8")
        val j = try {
            JSONObject(Api.get("${s.api}?type=tv_archive&action=get_link&cmd=$cmd&download=0&JsHttpRequest=1-xml", s.headers))
        } catch (e: Exception) {
            JSONObject(Api.get("${s.api}?type=itv&action=create_link&cmd=$cmd&series=&forced_storage=undefined&disable_ad=0&download=0&JsHttpRequest=1-xml", s.headers))
        }
        val cmdOut = j.optJSONObject("")?.getString("cmd")
            ?: throw IllegalStateException("Catch-up isn't available for this program")
        cmdOut.substringAfter(" ").trim()
    }
    else -> throw IllegalStateException("This playlist has no catch-up")
}
