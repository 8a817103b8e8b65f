package com.md.iptv

/** One episode of a series: its title, number (0 when the provider gives none) and address. */
data class Episode(val title: String, val num: Int, val url: String) {
    constructor(title: String, url: String) : this(title, 0, url)
}
