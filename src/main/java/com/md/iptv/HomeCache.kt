/*
 * Keeps home-screen posters and an attempt counter in process memory.
 */
package com.md.iptv

/**
 * Memory for the home screen, held for as long as the process lives.
 */
object HomeCache {
    var posters: List<String> = emptyList()
    var attempts = 0
}
