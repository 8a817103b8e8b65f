/*
 * Runs a small HTTP server on the phone's LAN address so a TV can pull a stream through the phone.
 * `start` binds a socket, puts a random token into every path, fetches the root URL, then chooses
 * one of three modes. An HLS playlist has every URI rewritten to point back at the proxy. A direct
 * file is passed through. A raw MPEG-TS stream is cut into segments by a reader thread and served
 * as a sliding live playlist. All mutable state is guarded by `lock`, and `stop` bumps `gen` so
 * that threads and waiters from an earlier session see they are stale and quit.
 */
package com.md.iptv

import java.io.OutputStream
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Locale
import java.util.concurrent.Executors
import kotlin.collections.ArrayDeque
import kotlin.math.ceil
import kotlin.text.Charsets
import kotlin.text.Regex
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import okhttp3.Response

object CastProxy {
    private const val TS_MIME = "video/mp2t"
    const val HLS = "application/x-mpegurl"
    /**
     * At most six cut segments are kept, so a TV that falls more than six segments behind gets 404
     * for the ones it missed.
     */
    private const val WINDOW = 6

    /**
     * Matches URI="..." attributes inside tag lines, so keys, maps and renditions are proxied like
     * plain segment lines.
     */
    private val uriAttr = Regex("URI=\"([^\"]+)\"")
    /**
     * Paths look like /t/<hex token>/<id> or /t/<hex token>/s<seq>; for example, /t/ab12/3 maps to
     * registered URL id 3 and /t/ab12/s7 maps to cut segment 7.
     */
    private val route = Regex("^/t/([0-9a-f]+)/(s?)(\\d+)$")
    /**
     * Runs the accept loop and one task per accepted connection.
     */
    private val pool = Executors.newCachedThreadPool()
    private val lock = Object()

    /**
     * `seq` is the media sequence number, `seconds` feeds EXTINF, and `disc` puts a discontinuity
     * tag before this segment.
     */
    private class Seg(val seq: Int, val data: ByteArray, val seconds: Double, val disc: Boolean)

    private var server: ServerSocket? = null
    private val idToUrl = HashMap<Int, String>()
    private val urlToId = HashMap<String, Int>()
    /**
     * Counts up from 0 within a session and is reset by `start`.
     */
    private var nextId = 0
    private var token = ""
    private var base = ""
    private var rootId = -1
    /**
     * Session generation, incremented by every `stop`; code holding an older value treats itself
     * as stale.
     */
    private var gen = 0
    private var rootPlaylist: ByteArray? = null
    /**
     * Holds the already-open root response of a direct file, so the TV's first request for
     * `rootId` streams it without a second fetch.
     */
    private var rootResp: Response? = null
    private var tsMode = false
    private var tsEnded = false
    private var tsResp: Response? = null
    private var nextSeq = 0
    /**
     * Counts discontinuity tags that have slid out of the window.
     */
    private var discSeq = 0
    private val window = ArrayDeque<Seg>()

    /**
     * Picks a site-local IPv4 address on an up, non-loopback interface, preferring names starting
     * with "wlan", else the first one found, else null.
     */
    private fun lanAddress(): InetAddress? {
        return NetworkInterface.getNetworkInterfaces()?.toList().orEmpty()
            .filter { it.isUp && !it.isLoopback }
            .flatMap { ni -> ni.inetAddresses.toList().mapNotNull { it.takeIf { a -> a is Inet4Address && a.isSiteLocalAddress }?.let { a -> ni.name to a } } }
            .let { it.firstOrNull { p -> p.first.startsWith("wlan") } ?: it.firstOrNull() }
            ?.second
    }

    /**
     * A repeated URL gets its existing id back; for example, the first URL gets 0, a second
     * distinct URL gets 1, and the first URL again gets 0.
     */
    private fun register(url: String): Int = synchronized(lock) {
        urlToId[url] ?: nextId++.also {
            idToUrl[it] = url
            urlToId[url] = it
        }
    }

    private fun lookup(id: Int): String? = synchronized(lock) { idToUrl[id] }

    /**
     * Forwards the TV's Range header so upstream can answer with partial content.
     */
    private fun fetch(url: String, range: String?): Response {
        val req = Request.Builder().url(url)
        if (range != null) req.header("Range", range)
        return Api.http.newCall(req.build()).execute()
    }

    /**
     * Treats a response as a playlist if the content type mentions mpegurl, the final path ends in
     * .m3u8, or the body begins with "#EXTM3U". The body check peeks 7 bytes without consuming it,
     * and a failed peek means "not a playlist".
     */
    private fun isPlaylist(r: Response): Boolean {
        val ct = r.header("Content-Type").orEmpty().lowercase()
        if (ct.contains("mpegurl") || r.request.url.encodedPath.endsWith(".m3u8")) return true
        return runCatching { r.peekBody(7).string() == "#EXTM3U" }.getOrDefault(false)
    }

    private fun rewrite(text: String, baseUrl: String): String {
        val burl = baseUrl.toHttpUrl()
        fun px(s: String) = burl.resolve(s)?.toString()?.let { base + register(it) } ?: s
        return text.lineSequence().joinToString("\n") { l ->
            when {
                l.isBlank() -> l
                l.startsWith("#") -> uriAttr.replace(l) { "URI=\"" + px(it.groupValues[1]) + "\"" }
                else -> px(l.trim())
            }
        }
    }

    /**
     * Master playlists, fMP4 init maps and alternate renditions count as not TS; otherwise the
     * result is true only if there is at least one segment line and no segment path, with its
     * query removed, ends in a listed non-TS extension.
     */
    private fun segmentsAreTs(text: String): Boolean {
        if ("#EXT-X-STREAM-INF" in text || "#EXT-X-MAP" in text || "#EXT-X-MEDIA:" in text) return false
        val segs = text.lineSequence().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }.toList()
        if (segs.isEmpty()) return false
        val exts = listOf(".m4s", ".mp4", ".m4a", ".m4v", ".cmfv", ".cmfa", ".aac", ".mp3", ".webm")
        return segs.none { s ->
            val p = s.substringBefore('?').lowercase()
            exts.any { p.endsWith(it) }
        }
    }

    /**
     * `url` is what the TV should load, and `tsSegments` tells whether the HLS segments are
     * MPEG-TS.
     */
    class Started(val url: String, val mime: String, val tsSegments: Boolean = false)

    fun start(root: String, tv: InetAddress? = null): Started {
        stop()
        /**
         * Connecting a UDP socket to the TV sends nothing but makes the OS choose the local
         * address on the route to it; a wildcard result, or loopback for a TV on another machine,
         * falls back to `lanAddress`.
         */
        val addr = tv?.let { target ->
            runCatching {
                DatagramSocket().use { it.connect(target, 9); it.localAddress }
            }.getOrNull() as? Inet4Address
        }?.takeUnless { it.isAnyLocalAddress || it.isLoopbackAddress && tv?.isLoopbackAddress != true } ?: lanAddress() ?: throw IllegalStateException("Your phone is not on Wi-Fi, so it cannot cast")
        /**
         * Port 0 picks any free port, and binding to `addr` listens only on that interface.
         */
        val sock = ServerSocket(0, 50, addr)
        /**
         * Produces 8 random bytes as 16 lowercase hex characters, which fits the route's [0-9a-f]+
         * group.
         */
        val tok = ByteArray(8).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }
        /**
         * The new session's token, base and cleared maps are set before the accept loop starts, so
         * every handler sees them. `g` is this session's generation, so a failure below tears down
         * only this session and never one that a newer `start` has begun meanwhile.
         */
        val g = synchronized(lock) {
            server = sock
            token = tok
            base = "http://${addr.hostAddress}:${sock.localPort}/t/$tok/"
            idToUrl.clear(); urlToId.clear(); nextId = 0
            rootPlaylist = null; rootResp = null
            tsMode = false; tsEnded = false; tsResp = null
            window.clear(); nextSeq = 0; discSeq = 0
            gen
        }
        pool.execute {
            // The loop ends when `stop` closes the socket and `accept` throws.
            while (!sock.isClosed) {
                try {
                    val c = sock.accept()
                    pool.execute { handle(c) }
                } catch (e: Exception) { break }
            }
        }

        /**
         * Registering the root first makes a playlist reference back to it reuse `rootId`.
         */
        rootId = register(root)
        val r = try {
            fetch(root, null)
        } catch (e: Exception) {
            // A failed first fetch tears the server down before rethrowing.
            stop(g); throw e
        }
        if (!r.isSuccessful) {
            val code = r.code; r.close(); stop(g)
            throw IllegalStateException("The provider did not give the stream to cast (HTTP $code)")
        }
        var tsSegs = false
        val mime: String
        if (isPlaylist(r)) {
            // The body is read fully and the response closed; relative URIs resolve against the
            // URL after redirects.
            val text = try { r.body!!.string() } catch (e: Exception) { r.close(); stop(g); throw e }
            val ru = r.request.url.toString()
            r.close()
            tsSegs = segmentsAreTs(text)
            synchronized(lock) { rootPlaylist = rewrite(text, ru).toByteArray() }
            mime = HLS
        } else {
            // For example, "video/MP2T; charset=x" becomes "video/mp2t", which maps to TS;
            // "application/octet-stream" maps to video/mp4 only if the root URL contains ".mp4".
            val raw = r.header("Content-Type").orEmpty().substringBefore(';').trim().lowercase()
            mime = when {
                raw.contains("mp4") -> "video/mp4"
                raw.contains("mp2t") || raw == "video/mpeg" -> TS_MIME
                raw.isEmpty() || raw.contains("octet") -> if (root.contains(".mp4", true)) "video/mp4" else TS_MIME
                else -> raw
            }
            // The open response is handed to the TS reader instead of being stored in `rootResp`.
            if (mime == TS_MIME) return startTs(root, r)
            synchronized(lock) { rootResp = r }
        }
        return Started(base + rootId, mime, tsSegs)
    }

    private fun startTs(root: String, first: Response): Started {
        val g: Int
        // Capturing `gen` lets both the reader thread and the wait below detect a `stop`.
        synchronized(lock) { g = gen; tsMode = true; tsResp = first }
        Thread { readTs(g, root, first) }.apply { isDaemon = true; name = "cast-ts" }.start()
        // Wait up to 20 s for two segments before handing the playlist to the TV.
        val deadline = System.nanoTime() + 20L * 1_000_000_000L
        val gotSegs = synchronized(lock) {
            // Wakes on `publish`, end of stream or `stop`; if the deadline passes with only one
            // segment, casting still proceeds.
            while (gen == g && window.size < 2 && !tsEnded) {
                val waitMs = (deadline - System.nanoTime()) / 1_000_000L
                if (waitMs <= 0L) break
                lock.wait(waitMs)
            }
            // Reports 0 when a `stop` ran meanwhile, even if segments had arrived.
            if (gen == g) window.size else 0
        }
        if (gotSegs == 0) {
            stop(g)
            throw IllegalStateException("The provider's stream did not start, so it cannot be cast")
        }
        val url = synchronized(lock) { base } + rootId
        return Started(url, HLS, true)
    }

    private fun alive(g: Int) = synchronized(lock) { gen == g }

    /**
     * Segments from a stale generation are dropped. For example, publishing seq 6 pushes out seq
     * 0, and if seq 0 had `disc` set, `discSeq` becomes 1.
     */
    internal fun publish(g: Int, data: ByteArray, seconds: Double, disc: Boolean) {
        synchronized(lock) {
            if (gen != g) return
            window.addLast(Seg(nextSeq++, data, seconds, disc))
            while (window.size > WINDOW) {
                val seg = window.removeFirst()
                // Keep the discontinuity sequence in step with the dropped tags.
                if (seg.disc) discSeq++
            }
            // Releases `startTs`, which waits for segments.
            lock.notifyAll()
        }
    }

    /**
     * Feeds the upstream body in 64 KiB chunks into `TsCutter`, whose callback publishes segments.
     * When that body ends or fails, the root is fetched again once; a second end stops reading.
     */
    private fun readTs(g: Int, root: String, first: Response) {
        val cutter = TsCutter { d, sec, disc -> publish(g, d, sec, disc) }
        var resp = first
        val buf = ByteArray(65536)
        try {
            var retried = false
            while (alive(g)) {
                try {
                    val ins = resp.body!!.byteStream()
                    while (true) {
                        val n = ins.read(buf)
                        if (n < 0) break
                        // Checked after every read so a stopped session stops producing segments.
                        if (!alive(g)) return
                        cutter.feed(buf, n)
                    }
                } catch (e: Exception) {
                    // Read errors in a live session count as end of stream and lead to the single
                    // retry.
                    if (!alive(g)) return
                }
                runCatching { resp.close() }
                cutter.restart()
                // `retried` is set after the first refetch, so only one reconnect is ever made.
                if (retried) break
                retried = true
                val r = try {
                    fetch(root, null)
                } catch (e: Exception) {
                    null
                }
                if (r == null || !r.isSuccessful) {
                    r?.close()
                    break
                }
                resp = r
                // The new response is stored only if the session is still current, so `stop` can
                // close it; otherwise it is closed here.
                val ok = synchronized(lock) {
                    if (gen != g) false else {
                        tsResp = r
                        true
                    }
                }
                if (!ok) {
                    r.close()
                    return
                }
            }
        } catch (e: Throwable) {
            // A dead reader must still terminate the stream for the player.
        }
        // `tsEnded` adds ENDLIST to the playlist and lets a waiting `startTs` fail instead of
        // waiting out its deadline.
        synchronized(lock) {
            if (gen == g) { tsEnded = true; lock.notifyAll() }
        }
    }

    /**
     * Detaches the server and open responses under the lock and closes them outside it, so slow
     * closes never hold the lock. Closing the server ends the accept loop, and closing `tsResp`
     * ends the reader's blocking read. Given a generation [g], it stops only while that session is
     * still the current one.
     */
    fun stop(g: Int? = null) {
        val s: ServerSocket?; val r: Response?; val t: Response?
        synchronized(lock) {
            if (g != null && gen != g) return
            gen++
            s = server; server = null
            r = rootResp; rootResp = null
            t = tsResp; tsResp = null
            rootPlaylist = null
            idToUrl.clear(); urlToId.clear()
            window.clear(); tsMode = false; tsEnded = false
            lock.notifyAll()
        }
        runCatching { s?.close() }
        runCatching { r?.close() }
        runCatching { t?.close() }
    }

    // ── HTTP server side ───────────────────────────────────────────────────

    private fun head(out: OutputStream, code: Int, msg: String, h: Map<String, String>) {
        // Writes the status line, permissive CORS headers, Connection: close and then the caller's
        // headers, encoded as ISO-8859-1.
        val sb = StringBuilder("HTTP/1.1 $code $msg\r\n")
        sb.append("Access-Control-Allow-Origin: *\r\n")
            .append("Access-Control-Allow-Methods: GET, HEAD, OPTIONS\r\n")
            .append("Access-Control-Allow-Headers: Range, Content-Type, Accept-Encoding\r\n")
            .append("Access-Control-Expose-Headers: Content-Length, Content-Range, Accept-Ranges, Content-Type\r\n")
            .append("Connection: close\r\n")
        for ((k, v) in h) sb.append(k).append(": ").append(v).append("\r\n")
        sb.append("\r\n")
        out.write(sb.toString().toByteArray(Charsets.ISO_8859_1))
    }

    private fun respond(
        out: OutputStream, code: Int, msg: String, type: String?, body: ByteArray,
        extra: Map<String, String> = emptyMap(), headOnly: Boolean = false,
    ) {
        val h = LinkedHashMap<String, String>()
        if (type != null) h["Content-Type"] = type
        // Set even for HEAD, so HEAD reports the size a GET would send; `extra` is added
        // afterwards and can override it.
        h["Content-Length"] = body.size.toString()
        h.putAll(extra)
        head(out, code, msg, h)
        if (!headOnly) out.write(body)
        out.flush()
    }

    private fun respondPlaylist(out: OutputStream, headOnly: Boolean, bytes: ByteArray) {
        respond(out, 200, "OK", "application/vnd.apple.mpegurl", bytes, mapOf("Cache-Control" to "no-cache"), headOnly)
    }

    private fun handle(s: Socket): Unit = s.use {
        try {
            // A client that stalls for 30 s ends its own connection without blocking others.
            s.soTimeout = 30_000
            val reader = s.getInputStream().bufferedReader(Charsets.ISO_8859_1)
            val line = reader.readLine() ?: return
            var range: String? = null
            while (true) {
                val hl = reader.readLine() ?: break
                if (hl.isEmpty()) break
                // Only the Range header is kept; all other request headers are read and ignored.
                if (hl.startsWith("range:", true)) range = hl.substringAfter(':').trim()
            }
            val out = s.getOutputStream().buffered()
            val parts = line.trim().split(" ").filter { it.isNotEmpty() }
            if (parts.size < 2) return respond(out, 400, "Bad Request", null, ByteArray(0))
            val method = parts[0].uppercase()
            // The fragment and query are dropped before route matching.
            val path = parts[1].substringBefore('#').substringBefore('?')
            if (method == "OPTIONS")
                return respond(out, 204, "No Content", null, ByteArray(0), mapOf("Access-Control-Max-Age" to "86400"))
            if (method != "GET" && method != "HEAD")
                return respond(out, 405, "Method Not Allowed", null, ByteArray(0))

            val m = route.matchEntire(path)
            // Compares the token in constant time; any mismatch looks the same as an unknown path.
            val ok = m != null && MessageDigest.isEqual(
                m.groupValues[1].toByteArray(), synchronized(lock) { token }.toByteArray()
            )
            // Digit strings too large for an Int give null and hence 404.
            val id = if (ok) m!!.groupValues[3].toIntOrNull() else null
            if (!ok || id == null) return respond(out, 404, "Not Found", null, ByteArray(0))
            val headOnly = method == "HEAD"
            if (m!!.groupValues[2] == "s") return serveSegment(out, headOnly, id)
            val url = lookup(id) ?: return respond(out, 404, "Not Found", null, ByteArray(0))
            serve(out, headOnly, id, url, range)
        } catch (e: Exception) {
            // Errors only end this connection.
        }
    }

    private fun playlistText(): String {
        val sb = StringBuilder()
        synchronized(lock) {
            // Target duration is the longest segment rounded up, but at least 6; for example,
            // segments of 4.2 s and 7.1 s give 8.
            val target = maxOf(6, ceil(window.maxOfOrNull { it.seconds } ?: 0.0).toInt())
            sb.append("#EXTM3U\n#EXT-X-VERSION:3\n")
            sb.append("#EXT-X-TARGETDURATION:").append(target).append('\n')
            // When the window is empty, the sequence starts at `nextSeq`, the number the next
            // segment will get.
            sb.append("#EXT-X-MEDIA-SEQUENCE:").append(window.firstOrNull()?.seq ?: nextSeq).append('\n')
            if (discSeq > 0) sb.append("#EXT-X-DISCONTINUITY-SEQUENCE:").append(discSeq).append('\n')
            window.forEach { seg ->
                if (seg.disc) sb.append("#EXT-X-DISCONTINUITY\n")
                sb.append("#EXTINF:").append(String.format(Locale.US, "%.3f", seg.seconds)).append(",\n")
                // Segment URIs use the "s" prefix, which sends them to `serveSegment`.
                sb.append(base).append('s').append(seg.seq).append('\n')
            }
            if (tsEnded) sb.append("#EXT-X-ENDLIST\n")
        }
        return sb.toString()
    }

    private fun serveSegment(out: OutputStream, headOnly: Boolean, seq: Int) {
        // Only segments still in the window are served; older ones give 404.
        val seg = synchronized(lock) { if (tsMode) window.firstOrNull { it.seq == seq } else null }
            ?: return respond(out, 404, "Not Found", null, ByteArray(0))
        respond(out, 200, "OK", TS_MIME, seg.data, headOnly = headOnly)
    }

    private fun serve(out: OutputStream, headOnly: Boolean, id: Int, url: String, range: String?) {
        if (id == rootId) {
            // In TS mode the root playlist is rebuilt from the window on every request.
            if (synchronized(lock) { tsMode }) return respondPlaylist(out, headOnly, playlistText().toByteArray())
            synchronized(lock) { rootPlaylist }?.let { return respondPlaylist(out, headOnly, it) }
        }
        // The prefetched root response is used once and cleared, so later requests fetch again
        // with the TV's Range.
        val pre = if (id == rootId) synchronized(lock) { rootResp.also { rootResp = null } } else null
        val r = try {
            pre ?: fetch(url, range)
        } catch (e: Exception) {
            return respond(out, 502, "Bad Gateway", null, ByteArray(0))
        }
        r.use {
            if (!isPlaylist(it)) {
                val h = LinkedHashMap<String, String>()
                var ct = it.header("Content-Type")
                // Missing or generic types on a .ts path are reported as MPEG-TS.
                if ((ct.isNullOrBlank() || ct.contains("octet", true)) &&
                    it.request.url.encodedPath.endsWith(".ts")) ct = TS_MIME
                if (!ct.isNullOrBlank()) h["Content-Type"] = ct
                // Passing length and range headers through keeps seeking and partial requests
                // working.
                it.header("Content-Length")?.let { v -> h["Content-Length"] = v }
                it.header("Content-Range")?.let { v -> h["Content-Range"] = v }
                it.header("Accept-Ranges")?.let { v -> h["Accept-Ranges"] = v }
                // The upstream status code is passed through unchanged, including errors.
                head(out, it.code, if (it.code == 206) "Partial Content" else if (it.isSuccessful) "OK" else "Error", h)
                if (!headOnly) it.body?.byteStream()?.copyTo(out)
                out.flush()
            } else {
                // Nested playlists are fetched and rewritten on every request, which picks up new
                // live segments.
                val bytes = rewrite(it.body!!.string(), it.request.url.toString()).toByteArray()
                respondPlaylist(out, headOnly, bytes)
            }
        }
    }
}
