package com.md.iptv

/** Whether the TV layout applies: "tv" and "phone" force it, anything else follows the device. */
fun layoutIsTv(layout: String, isTvDevice: Boolean): Boolean = when (layout) {
    "tv" -> true
    "phone" -> false
    else -> isTvDevice
}
