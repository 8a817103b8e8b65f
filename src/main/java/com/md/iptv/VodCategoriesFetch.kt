/*
 * Reads the Stalker VOD category list in one request inside the stalker(p) wrapper and turns each
 * JSON object into a VodCat.
 */
package com.md.iptv

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Stalker: movie (VOD) category list, with the "*" (all) entry and blank titles dropped. */
suspend fun Api.vodCategories(p: Portal): List<Api.VodCat> = withContext(Dispatchers.IO) {
    stalker(p) { s ->
        val arr = JSONObject(get("${s.api}?type=vod&action=get_categories&JsHttpRequest=1-xml", s.headers)).getJSONArray("js")
        // optString turns a missing id or title into an empty string instead of throwing.
        val cats = (0 until arr.length()).map { i -> val o = arr.getJSONObject(i)
            Api.VodCat(o.optString("id"), o.optString("title")) }
        cats.filter { it.id != "*" && it.title.isNotBlank() }
    }
}
