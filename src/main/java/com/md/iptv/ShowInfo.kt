/*
 * Splits an episode title into the show group, season, episode and remaining label.
 */
package com.md.iptv

data class ShowInfo(val group: String, val season: Int, val episode: Int, val label: String) {
    companion object {
        /**
         * Leading zeros are dropped, so "Show - Season 02 Episode 005. Pilot" gives Show, 2, 5,
         * Pilot.
         */
        private val rx = Regex("^(?:Season\\s*\\d+\\.\\s*)?(.*?)\\s*[:\\-]?\\s*Season:?\\s*0*(\\d+)\\s*[-:]?\\s*Episode\\s*0*(\\d+)\\.?\\s*(.*)$", RegexOption.IGNORE_CASE)
        fun parse(title: String, fallbackGroup: String = ""): ShowInfo {
            val m = rx.find(title.trim())
            if (m != null) {
                // An empty name falls back to fallbackGroup, then to the whole title.
                val g = m.groupValues[1].trim().ifEmpty { fallbackGroup }.ifEmpty { title }
                return ShowInfo(g, m.groupValues[2].toInt(), m.groupValues[3].toInt(), m.groupValues[4].trim())
            }
            return ShowInfo(fallbackGroup, 0, 0, title)
        }
    }
}
