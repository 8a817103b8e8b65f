/*
 * Persists item lists per portal and kind, serialising through Favs so cached lists use the same
 * JSON shape as favourites.
 */
package com.md.iptv

import android.content.Context
import java.io.File
import org.json.JSONArray

/**
 * Stores the item list per portal+kind as a JSON file in the app's files dir.
 * Write and read failures are ignored; a failed or missing read yields null.
 */
object ItemCache {
    private fun file(c: Context, portal: String, kind: String) =
        File(c.filesDir, "c3_${portal}_${kind}.json")

    fun write(c: Context, portal: String, kind: String, items: List<Item>) {
        val arr = Favs.itemsToJson(items)
        // Errors are swallowed by runCatching, and writeText replaces any earlier cache file
        // whole.
        runCatching { file(c, portal, kind).writeText(arr.toString()) }
    }

    fun read(c: Context, portal: String, kind: String): List<Item>? =
        runCatching {
            val f = file(c, portal, kind)
            // A missing file returns null straight out of read, and bad JSON also ends as null
            // through getOrNull.
            if (!f.exists()) return null
            Favs.itemsFromJson(JSONArray(f.readText()))
        }.getOrNull()
}
