/*
 * Holds EPG programme lists and finished bulk-load keys for the whole process.
 */
package com.md.iptv

/** Process-wide EPG caches. */
object Epg {
    val cache = HashMap<String, List<Prog>>()
    val past = HashMap<String, List<Prog>>()
    val bulkDone = HashSet<String>()
}
