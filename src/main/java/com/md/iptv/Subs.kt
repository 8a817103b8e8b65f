/*
 * Client for the subtitle service the app names (OpenSubtitles.com, REST API v1): search by title
 * and language with the user's own key, then log in and download one file into a folder. Its
 * address is a setting (Store "subs_url"), read by the player screen into Subs.base.
 */
package com.md.iptv

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

object Subs {
    const val DEFAULT_BASE = "https://api.opensubtitles.com/api/v1"
    var base = DEFAULT_BASE

    /** One subtitle file found: its language, a readable name and the id to download it by. */
    data class Result(val lang: String, val name: String, val fileId: Long)

    private fun call(key: String, path: String, body: JSONObject? = null, token: String = ""): Request =
        Request.Builder().url(if (path.startsWith("http")) path else base.trimEnd('/') + path)
            .header("Api-Key", key).header("User-Agent", "MD IPTV v1").header("Accept", "application/json")
            .apply { if (token.isNotEmpty()) header("Authorization", "Bearer $token") }
            .apply { if (body != null) post(body.toString().toRequestBody("application/json".toMediaType())) }
            .build()

    private fun bytes(r: Request): ByteArray = Api.http.newCall(r).execute().use { resp ->
        if (!resp.isSuccessful) error("HTTP ${resp.code}")
        resp.body?.bytes() ?: ByteArray(0)
    }

    suspend fun search(key: String, query: String, lang: String): List<Result> = withContext(Dispatchers.IO) {
        val url = (base.trimEnd('/') + "/subtitles").toHttpUrl().newBuilder()
            .addQueryParameter("query", query).addQueryParameter("languages", lang).build().toString()
        val data = JSONObject(String(bytes(call(key, url)))).optJSONArray("data") ?: return@withContext emptyList()
        val out = ArrayList<Result>()
        for (i in 0 until data.length()) {
            val a = data.optJSONObject(i)?.optJSONObject("attributes") ?: continue
            val files = a.optJSONArray("files") ?: continue
            for (j in 0 until files.length()) {
                val f = files.getJSONObject(j)
                out += Result(a.optString("language"), a.optString("release").ifBlank { f.optString("file_name") }, f.optLong("file_id"))
            }
        }
        out
    }

    /** Downloads one file into [dir]; a user name logs in first (the service counts downloads
     *  per account). */
    suspend fun fetch(key: String, user: String, pass: String, fileId: Long, dir: File): File = withContext(Dispatchers.IO) {
        val token = if (user.isBlank()) "" else JSONObject(String(bytes(call(key, "/login",
            JSONObject().put("username", user).put("password", pass))))).optString("token")
        val link = JSONObject(String(bytes(call(key, "/download", JSONObject().put("file_id", fileId), token)))).getString("link")
        File(dir, "sub_$fileId.srt").apply { writeBytes(bytes(Request.Builder().url(link).build())) }
    }
}
