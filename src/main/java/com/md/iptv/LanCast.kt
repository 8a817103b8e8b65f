/*
 * Plays a stream on a LAN TV that LanDevice names: DLNA renderers through AVTransport over SOAP
 * (SetAVTransportURI, Play, Seek, GetPositionInfo, Stop) and AirPlay receivers through their HTTP
 * calls (/play, /scrub, /stop). The calls block: callers run them off the main thread, and
 * stopActive does so itself. active is the TV playing now.
 */
package com.md.iptv

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

object LanCast {
    private const val AVT = "urn:schemas-upnp-org:service:AVTransport:1"
    /**
     * Volatile because play and stop run on worker threads while stopActive may read and clear it
     * from another.
     */
    @Volatile var active: LanDevice? = null

    /**
     * The ampersand is replaced first so the entities added after it are not escaped again.
     */
    private fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

    /**
     * Every request goes through here: a non-2xx reply throws with the device name, the step and
     * the status code, and a missing body reads as an empty string.
     */
    private fun call(d: LanDevice, req: Request.Builder, what: String): String =
        Api.http.newCall(req.build()).execute().use { r ->
            if (!r.isSuccessful) throw IllegalStateException("${d.name} refused $what (HTTP ${r.code})")
            r.body?.string().orEmpty()
        }

    private fun soap(d: LanDevice, action: String, args: String = ""): String {
        // A device with no service type falls back to AVTransport:1.
        val type = d.service.ifEmpty { AVT }
        val body = "<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" " +
            "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body><u:$action xmlns:u=\"$type\"><InstanceID>0</InstanceID>$args" +
            "</u:$action></s:Body></s:Envelope>"
        // The SOAPACTION header is the quoted "type#action" pair matching the body's action
        // element.
        return call(d, Request.Builder().url(d.control).header("SOAPACTION", "\"$type#$action\"")
            .post(body.toRequestBody("text/xml; charset=\"utf-8\"".toMediaType())), action)
    }

    private fun air(d: LanDevice, path: String, body: String? = null): String {
        val b = Request.Builder().url(d.control.trimEnd('/') + path)
        // Without a body the builder stays a GET request.
        if (body != null) b.post(body.toRequestBody("text/parameters".toMediaType()))
        return call(d, b, path)
    }

    fun play(device: LanDevice, url: String, mime: String, name: String, pos: Long) {
        // Only kind "dlna" uses SOAP; any other kind is sent the AirPlay calls.
        if (device.kind == "dlna") {
            val meta = "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\" " +
                "xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\"><item id=\"0\" parentID=\"-1\" restricted=\"1\"><dc:title>${esc(name)}</dc:title>" +
                "<upnp:class>object.item.videoItem</upnp:class><res protocolInfo=\"http-get:*:$mime:*\">${esc(url)}</res></item></DIDL-Lite>"
            // The metadata is escaped as a whole, so the title and URL inside it, escaped once
            // already, end up escaped twice when embedded.
            soap(device, "SetAVTransportURI", "<CurrentURI>${esc(url)}</CurrentURI><CurrentURIMetaData>${esc(meta)}</CurrentURIMetaData>")
            soap(device, "Play", "<Speed>1</Speed>")
            // For example, pos 3,725,000 ms gives the target 1:02:05.
            if (pos > 0) soap(device, "Seek", "<Unit>REL_TIME</Unit><Target>%d:%02d:%02d</Target>".format(pos / 3_600_000, pos / 60_000 % 60, pos / 1000 % 60))
        } else {
            // AirPlay always starts at 0 and then scrubs in seconds, so pos 90,500 ms sends
            // position=90.5.
            air(device, "/play", "Content-Location: $url\nStart-Position: 0\n")
            if (pos > 0) air(device, "/scrub?position=${pos / 1000.0}", "")
        }
        // Reached only when every call succeeded; a throw earlier leaves the previous active
        // device in place.
        active = device
    }

    /** The TV's playing position in ms, or null when it does not say. */
    fun position(device: LanDevice): Long? = runCatching {
        if (device.kind == "dlna") {
            // A reply without RelTime makes !! throw, which runCatching turns into null; 0:01:30
            // gives 90,000 ms, and on AirPlay "position: 12.5" gives 12,500 ms.
            val (h, m, s) = Regex("<RelTime>(\\d+):(\\d+):(\\d+)").find(soap(device, "GetPositionInfo"))!!.destructured
            (h.toLong() * 3600 + m.toLong() * 60 + s.toLong()) * 1000
        } else (Regex("position:\\s*([0-9.]+)").find(air(device, "/scrub"))!!.groupValues[1].toDouble() * 1000).toLong()
    }.getOrNull()

    fun stop(device: LanDevice) {
        // Cleared before the network call, and any failure of the stop request is ignored.
        if (active === device) active = null
        runCatching { if (device.kind == "dlna") soap(device, "Stop") else air(device, "/stop", "") }
    }

    /**
     * active is cleared at once on the caller's thread, and the blocking stop runs on a new
     * thread.
     */
    fun stopActive() {
        val d = active ?: return
        active = null
        Thread { stop(d) }.start()
    }
}
