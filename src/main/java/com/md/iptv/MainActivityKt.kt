package com.md.iptv

import androidx.compose.runtime.MutableState

/** Whether the TV layout applies: "tv" and "phone" force it, anything else follows the device. */
fun layoutIsTv(layout: String, isTvDevice: Boolean): Boolean = when (layout) {
    "tv" -> true
    "phone" -> false
    else -> isTvDevice
}

/** Screen/more routing: More's own pages open inside More, "portals" opens Setup, anything else
 *  is a screen. */
fun go(more: MutableState<String>, screen: MutableState<String>, target: String) {
    when (target) {
        "menu", "multi", "setup", "downloads", "settings" -> {
            more.value = target
            screen.value = "more"
        }
        "portals" -> { more.value = "setup"; screen.value = "more" }
        else -> screen.value = target
    }
}
