/*
 * Finds LAN TVs for DeviceListContent when the user asks for another TV: DLNA renderers by SSDP
 * (M-SEARCH for AVTransport, then each device description gives the friendly name and the
 * AVTransport control URL) and AirPlay receivers by DNS-SD (PTR query for _airplay._tcp.local; SRV
 * and A records give port and address). Where the searches go is a setting (ssdp_addr, mdns_addr
 * as host:port), so a run here points them at this machine; by default the LAN multicast groups.
 */
package com.md.iptv

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.io.ByteArrayOutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.SocketTimeoutException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request

object LanDiscovery {
    private const val AVT = "urn:schemas-upnp-org:service:AVTransport:1"
    private const val AIRPLAY = "_airplay._tcp.local"
    private const val WAIT_MS = 2500L

    suspend fun scan(ctx: Context, found: SnapshotStateList<LanDevice>, scanning: MutableState<Boolean>) {
        found.clear(); scanning.value = true
        val add = { d: LanDevice -> synchronized(found) { if (found.none { it.control == d.control }) found.add(d) } }
        try {
            withContext(Dispatchers.IO) {
                launch { runCatching { ssdp(at(Store.str(ctx, "ssdp_addr", "239.255.255.250:1900")), add) } }
                launch { runCatching { dnssd(at(Store.str(ctx, "mdns_addr", "224.0.0.251:5353")), add) } }
            }
        } finally { scanning.value = false }
    }

    private fun at(hp: String) = InetSocketAddress(InetAddress.getByName(hp.substringBeforeLast(':')), hp.substringAfterLast(':').toInt())

    /** Sends one query and hands every answer that arrives within WAIT_MS to [each]. */
    private fun ask(to: InetSocketAddress, q: ByteArray, each: (ByteArray, Int) -> Unit) = DatagramSocket().use { s ->
        s.soTimeout = 300
        s.send(DatagramPacket(q, q.size, to))
        val buf = ByteArray(9000)
        val end = System.currentTimeMillis() + WAIT_MS
        while (System.currentTimeMillis() < end) {
            val p = DatagramPacket(buf, buf.size)
            try { s.receive(p) } catch (e: SocketTimeoutException) { continue }
            runCatching { each(buf, p.length) }
        }
    }

    private fun ssdp(to: InetSocketAddress, add: (LanDevice) -> Unit) {
        val q = "M-SEARCH * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nMAN: \"ssdp:discover\"\r\nMX: 2\r\nST: $AVT\r\n\r\n"
        val seen = HashSet<String>()
        ask(to, q.toByteArray()) { b, n ->
            val loc = String(b, 0, n).lines().first { it.startsWith("location:", true) }.substringAfter(':').trim()
            if (seen.add(loc)) describe(loc)?.let(add)
        }
    }

    private fun tag(x: String, t: String) = Regex("<$t>\\s*([^<]*?)\\s*</$t>").find(x)?.groupValues?.get(1)

    /** Device description: friendly name and the AVTransport service's type and control URL. */
    private fun describe(loc: String): LanDevice? {
        val xml = Api.http.newCall(Request.Builder().url(loc).build()).execute().use { it.body!!.string() }
        val svc = Regex("<service>(.*?)</service>", RegexOption.DOT_MATCHES_ALL).findAll(xml).map { it.groupValues[1] }
            .firstOrNull { "AVTransport" in it } ?: return null
        val name = tag(xml, "friendlyName")?.replace("&amp;", "&") ?: return null
        val u = loc.toHttpUrl()
        return LanDevice("dlna", name, InetAddress.getByName(u.host), u.resolve(tag(svc, "controlURL") ?: return null).toString(), tag(svc, "serviceType") ?: AVT)
    }

    private fun dnssd(to: InetSocketAddress, add: (LanDevice) -> Unit) {
        val q = ByteArrayOutputStream().apply {
            write(byteArrayOf(0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0))
            AIRPLAY.split('.').forEach { write(it.length); write(it.toByteArray()) }
            write(byteArrayOf(0, 0, 12, 0x80.toByte(), 1)) // PTR, class IN with the unicast-answer bit
        }.toByteArray()
        ask(to, q) { b, n -> airplay(b.copyOf(n))?.let(add) }
    }

    /** Reads a DNS answer: PTR gives the instance, SRV its port and host, A the host's address. */
    private fun airplay(b: ByteArray): LanDevice? {
        fun u16(i: Int) = ((b[i].toInt() and 0xFF) shl 8) or (b[i + 1].toInt() and 0xFF)
        fun name(at: Int): Pair<String, Int> {
            val parts = ArrayList<String>(); var i = at; var after = -1
            while (true) {
                val l = b[i].toInt() and 0xFF
                if (l == 0) { i++; break }
                if (l >= 0xC0) { if (after < 0) after = i + 2; i = ((l and 0x3F) shl 8) or (b[i + 1].toInt() and 0xFF); continue }
                parts += String(b, i + 1, l); i += l + 1
            }
            return parts.joinToString(".") to (if (after < 0) i else after)
        }
        var i = 12
        repeat(u16(4)) { i = name(i).second + 4 }
        var inst: String? = null; var port = 0; var host: String? = null
        val addrs = HashMap<String, InetAddress>()
        repeat(u16(6) + u16(8) + u16(10)) {
            val (nm, p) = name(i)
            val d = p + 10
            when (u16(p)) {
                12 -> inst = name(d).first
                33 -> { port = u16(d + 4); host = name(d + 6).first }
                1 -> addrs[nm] = InetAddress.getByAddress(b.copyOfRange(d, d + 4))
            }
            i = d + u16(p + 8)
        }
        val a = addrs[host] ?: return null
        val label = inst?.removeSuffix(".$AIRPLAY") ?: return null
        return LanDevice("airplay", label, a, "http://${a.hostAddress}:$port", AIRPLAY, port)
    }
}
