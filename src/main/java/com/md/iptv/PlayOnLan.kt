package com.md.iptv

/**
 * Sends the proxied stream from [started] to the LAN TV [device],
 * starting at [pos].
 */
fun playOnLan(device: LanDevice, started: CastProxy.Started, name: String, pos: Long) =
    LanCast.play(device, started.url, started.mime, name, pos)
