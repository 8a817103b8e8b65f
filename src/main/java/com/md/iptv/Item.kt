package com.md.iptv

/** One live channel / movie / series entry, in the shape the UI consumes. */
data class Item(
    val key: String,
    val name: String,
    val logo: String,
    val group: String,
    val url: String,
    val kind: String,
    val portalId: String,
    val epgId: String = "",
    val archiveDays: Int = 0,   // 0 = no catch-up
    val num: String = "",       // channel number
    val desc: String = "",      // description
    val year: String = "",      // movie year
    val director: String = "",
    val actors: String = "",
    val rating: String = "",
    val dur: String = "",
    val adult: Boolean = false
)
