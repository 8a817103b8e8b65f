/*
 * Describes a renderer found on the LAN, with a display label.
 */
package com.md.iptv

import java.net.InetAddress

/** A discovered LAN media renderer: a DLNA TV or an AirPlay receiver. */
class LanDevice(
    val kind: String,        // "dlna", otherwise AirPlay
    val name: String,
    val address: InetAddress,
    val control: String,
    val service: String = "",
    val port: Int = 0
) {
    /**
     * Any kind other than "dlna" counts as AirPlay, so name "TV" with kind "dlna" gives "TV
     * (DLNA)".
     */
    val label: String get() = "$name (${if (kind == "dlna") "DLNA" else "AirPlay, experimental"})"
}
