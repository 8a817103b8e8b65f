/*
 * The demo is recognised by its fixed id alone, so any portal with that id counts as the demo,
 * whatever its name or URL.
 */
package com.md.iptv

/** The app's demo playlist, stored under a fixed id so it can be recognised in the portal list. */
object Demo {
    const val ID = "demo0001"
    const val NAME = "Demo"
    const val URL = "https://demo.example/iptv/demo.m3u"

    fun isDemo(p: Portal) = p.id == ID
    fun portal() = Portal(ID, NAME, "m3u", URL)
    fun hasDemo(l: List<Portal>) = l.any { isDemo(it) }
    /** The list plus the demo playlist (unless already present). */
    fun withDemo(l: List<Portal>) = if (hasDemo(l)) l else l + portal()
}
