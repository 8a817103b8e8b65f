package com.md.iptv

import java.net.InetAddress

/**
 * Starts a [CastProxy] for [url] and the TV at [tvAddress].
 */
fun startCastProxy(url: String, tvAddress: InetAddress) =
    CastProxy.start(url, tvAddress)
