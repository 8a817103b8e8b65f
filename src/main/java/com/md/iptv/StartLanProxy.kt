package com.md.iptv

/**
 * Starts a [CastProxy] for [url] and the LAN TV [device], using the
 * device's own address.
 */
fun startLanProxy(url: String, device: LanDevice) =
    CastProxy.start(url, device.address)
