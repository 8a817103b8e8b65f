/*
 * One programme-guide entry for a channel, with title, time span and an archive flag.
 */
package com.md.iptv

data class Prog(
    val chId: String,
    val title: String,
    val start: Long,
    val end: Long,
    val id: String = "",
    val startStr: String = "",
    // есть ли у программы архив; по умолчанию true
    val archive: Boolean = true
)
