/*
 * Settings and portals in the md_iptv preferences file. Favourites, pins and hidden sets live in
 * FavStore's file, which AppState reloads them from, so list writes and favourite reads go there.
 */
package com.md.iptv

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

object Store {
    private fun prefs(c: Context) = c.applicationContext.getSharedPreferences("md_iptv", Context.MODE_PRIVATE)

    fun str(c: Context, k: String, def: String = ""): String = prefs(c).getString(k, def) ?: def
    fun putStr(c: Context, k: String, v: String) { prefs(c).edit().putString(k, v).apply() }

    fun portals(c: Context): List<Portal> = runCatching {
        val a = JSONArray(str(c, "portals", "[]"))
        (0 until a.length()).map { a.getJSONObject(it) }.map { o ->
            Portal(o.getString("id"), o.optString("name"), o.optString("type"), o.optString("url"),
                o.optString("user"), o.optString("pass"), o.optString("mac"), o.optString("epgUrl"),
                o.optString("subStart"), o.optString("fp"))
        }
    }.getOrElse { emptyList() }

    fun savePortals(c: Context, l: List<Portal>) = putStr(c, "portals", JSONArray(l.map { p ->
        JSONObject().put("id", p.id).put("name", p.name).put("type", p.type).put("url", p.url)
            .put("user", p.user).put("pass", p.pass).put("mac", p.mac).put("epgUrl", p.epgUrl)
            .put("subStart", p.subStart).put("fp", p.fp)
    }).toString())

    fun favorites(c: Context): Set<String> = FavStore.read(c).fav
    fun saveList(c: Context, k: String, l: List<String>) = FavStore.putList(c, k, l)

    /** Playback position of a movie or episode, read back by the player to resume. */
    fun saveResume(c: Context, key: String, posMs: Long) { prefs(c).edit().putLong("resume_$key", posMs).apply() }
    fun resume(c: Context, key: String): Long = prefs(c).getLong("resume_$key", 0L)
}
