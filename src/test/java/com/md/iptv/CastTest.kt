package com.md.iptv

import android.app.Application
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.mediarouter.app.MediaRouteButton
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.media3.exoplayer.ExoPlayer
import androidx.test.core.app.ApplicationProvider
import com.google.android.gms.cast.CastDevice
import com.google.android.gms.cast.MediaError
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastSession
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.test.StandardTestDispatcher
import okhttp3.Request
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Casting to a LAN TV (the stand-in in stubs/lantv) and through the Cast stand-in. */
@RunWith(RobolectricTestRunner::class)
class CastTest {
    // Effects run on the test thread (the main looper), as the app's run on the main thread: the
    // rule's default unconfined dispatcher would resume them on whichever thread wakes them.
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val compose = createAndroidComposeRule(ComponentActivity::class.java, StandardTestDispatcher())
    /**
     * A getter, so each use fetches the application context again rather than holding one.
     */
    private val ctx get() = ApplicationProvider.getApplicationContext<Application>()
    private val lo = InetAddress.getByName("127.0.0.1")
    /**
     * Values wrap past 127 through toByte, and the same 5000 bytes serve as every segment, key and
     * MP3 body, so a byte-for-byte match proves data passed through unchanged.
     */
    private val seg = ByteArray(5000) { it.toByte() }
    private lateinit var provider: MockWebServer
    private lateinit var tvProc: Process
    private lateinit var tv: JSONObject
    private lateinit var player: ExoPlayer

    // cast state as the player screen holds it
    private val curUrl = mutableStateOf<String?>(null)
    private val title = mutableStateOf("News")
    private val castPos = mutableStateOf(0L)
    private val casting = mutableStateOf(false)
    private val otherDev = mutableStateOf<LanDevice?>(null)
    private val castSession = mutableStateOf<CastSession?>(null)
    private val castName = mutableStateOf<String?>(null)
    private val castFailed = mutableStateOf<String?>(null)
    private val warn4k = mutableStateOf<Boolean?>(null)
    private val err = mutableStateOf<String?>(null)
    private val leaving = mutableStateOf(false)
    private val pickOther = mutableStateOf(false)
    /**
     * A one-element array lets the called code swap in a resume action that the test and listener
     * then share.
     */
    private val resumeLocalRef = arrayOf<() -> Unit>(PlayerResumeLocalRefNoOp)

    @Before fun start() {
        provider = MockWebServer().apply {
            dispatcher = object : Dispatcher() {
                // The playlist mixes a relative segment, an absolute segment URL and a relative
                // key URI, so the proxy's rewriting of each form is checked in
                // castProxyRewritesPlaylistsCutsRawTsAndRefusesAWrongToken.
                override fun dispatch(request: RecordedRequest) = when (request.path) {
                    "/p.m3u8" -> MockResponse().setHeader("Content-Type", "application/vnd.apple.mpegurl")
                        .setBody("#EXTM3U\n#EXT-X-TARGETDURATION:2\n#EXT-X-KEY:METHOD=AES-128,URI=\"k.key\"\n#EXTINF:2,\na.ts\n#EXTINF:2,\n${url("/b.ts")}\n#EXT-X-ENDLIST\n")
                    "/a.ts", "/b.ts", "/k.key" -> MockResponse().setHeader("Content-Type", "video/mp2t").setBody(Buffer().write(seg))
                    "/raw.ts" -> MockResponse().setHeader("Content-Type", "video/mp2t").setBody(Buffer().write(rawTs()))
                    "/radio.mp3" -> MockResponse().setHeader("Content-Type", "audio/mpeg").setBody(Buffer().write(seg))
                    else -> MockResponse().setResponseCode(404)
                }
            }
            // Port 0 takes any free port on loopback; url reads the chosen one later.
            start(lo, 0)
        }
        tvProc = ProcessBuilder("python3", "stubs/lantv/lantv.py", "--ssdp", "0", "--mdns", "0").start()
        // readLine blocks until the stub prints its JSON line of ports, so the stub is listening
        // before any test runs.
        tv = JSONObject(tvProc.inputStream.bufferedReader().readLine())
        // Stored addresses make device discovery query the stub's ports on loopback.
        Store.putStr(ctx, "ssdp_addr", "127.0.0.1:${tv.getInt("ssdp")}")
        Store.putStr(ctx, "mdns_addr", "127.0.0.1:${tv.getInt("mdns")}")
        // The local player starts playing so tests can see playWhenReady drop while casting and
        // return afterwards.
        player = ExoPlayer.Builder(ctx).build().apply { play() }
        curUrl.value = url("/p.m3u8")
    }

    @After fun stop() {
        CastProxy.stop(); LanCast.active = null
        tvProc.destroy(); provider.shutdown(); player.release()
        compose.runOnUiThread { Players.main(ctx).release() }
        // The private static mainPlayer is cleared by reflection; otherwise Players.main would
        // hand the released player to the next test.
        Players::class.java.getDeclaredField("mainPlayer").apply { isAccessible = true }.set(null, null)
    }

    /**
     * Depth-first search of the view tree, returning the first MediaRouteButton found or null.
     */
    private fun routeButton(v: View): MediaRouteButton? = v as? MediaRouteButton
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { routeButton(g.getChildAt(it)) } }

    private fun url(p: String) = provider.url(p).toString()
    private fun tvStatus() = JSONObject(get("http://127.0.0.1:${tv.getInt("http")}/status").second)
    /**
     * Returns the status code paired with the body text, so the token test can check for 404
     * without reading the body.
     */
    private fun get(u: String) = Api.http.newCall(Request.Builder().url(u).build()).execute().use { it.code to it.body!!.bytes().decodeToString() }
    private fun bytes(u: String) = Api.http.newCall(Request.Builder().url(u).build()).execute().use { it.body!!.bytes() }
    private fun dlna() = LanDevice("dlna", "Living Room TV", lo, "http://127.0.0.1:${tv.getInt("http")}/AVTransport/control")

    /** Waits (running the main looper) until [ok] holds. */
    private fun until(ok: () -> Boolean) {
        // A 15-second deadline; a condition that never holds fails with "timed out" rather than
        // hanging.
        val end = System.currentTimeMillis() + 15_000
        while (!ok()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            // Each pass drains the main looper, advances the compose clock by 20 ms and sleeps 20
            // ms so server and stub threads make progress.
            shadowOf(Looper.getMainLooper()).idle(); compose.mainClock.advanceTimeBy(20); Thread.sleep(20)
        }
    }

    /** A raw MPEG-TS stream: PAT, PMT and a keyframe with a PTS 2 s apart, twelve times. */
    private fun rawTs(): ByteArray {
        val out = ByteArrayOutputStream()
        fun pkt(pid: Int, body: IntArray, rai: Boolean = false) {
            // Each packet is 188 bytes, pre-filled with 0xFF as stuffing after the payload.
            val p = ByteArray(188) { 0xFF.toByte() }
            p[0] = 0x47; p[1] = (0x40 or (pid shr 8)).toByte(); p[2] = pid.toByte()
            // With rai set the payload begins at offset 6 after an adaptation field; otherwise it
            // begins at offset 4.
            val at = if (rai) { p[3] = 0x30; p[4] = 1; p[5] = 0x40; 6 } else { p[3] = 0x10; 4 }
            body.forEachIndexed { i, b -> p[at + i] = b.toByte() }
            out.write(p)
        }
        for (k in 0 until 12) {
            pkt(0, intArrayOf(0, 0, 0xB0, 13, 0, 1, 0xC1, 0, 0, 0, 1, 0xE1, 0, 0, 0, 0, 0))
            pkt(0x100, intArrayOf(0, 2, 0xB0, 18, 0, 1, 0xC1, 0, 0, 0xE1, 1, 0xF0, 0, 0x1B, 0xE1, 1, 0xF0, 0, 0, 0, 0, 0))
            // For example k = 3 gives t = 540000, three 180000 steps after the first.
            val t = k * 180_000L
            pkt(0x101, intArrayOf(0, 0, 1, 0xE0, 0, 0, 0x80, 0x80, 5, (0x21L or (t shr 29 and 0x0E)).toInt(), (t shr 22 and 0xFF).toInt(),
                (t shr 14 and 0xFE or 1).toInt(), (t shr 7 and 0xFF).toInt(), (t shl 1 and 0xFE or 1).toInt()), rai = true)
        }
        return out.toByteArray()
    }

    @Test fun thePlayersCastControlsFollowSettingsAndDriveTheLanTvThroughPickExitAndOtherDevice() {
        val st = AppState(ctx)
        val item = Item("p1|m9", "Film", "", "Movies", url("/p.m3u8"), "movie", "p1")
        // Casting is not yet chosen, so the next two checks expect neither the cast button nor a
        // media route button.
        compose.setContent { PlayerScreen(st, Play(item), {}, false, {}) {} }
        compose.onNodeWithContentDescription("Cast to another TV").assertDoesNotExist()
        assertNull(routeButton(compose.activity.window.decorView))
        // Turns casting on as the Settings toggle would, after which the cast button appears.
        compose.runOnIdle { st.chooseCasting(true) }   // Settings' "Cast to a TV"
        compose.mainClock.advanceTimeBy(100)
        val main = Players.main(ctx)
        fun pick() {
            compose.onNodeWithContentDescription("Cast to another TV").performClick()
            until { compose.onAllNodesWithText("Living Room TV (DLNA)").fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("Living Room TV (AirPlay, experimental)").assertExists()
            compose.onNodeWithText("Living Room TV (DLNA)").performClick()
            // At least 10000 bytes means the TV fetched both 5000-byte segments.
            until { tvStatus().getString("state") == "PLAYING" && tvStatus().getLong("bytes") >= 2 * seg.size }   // both segments
        }
        pick()
        // A "/t/" path means the TV was handed the proxy's URL, not the provider's.
        assertTrue(tvStatus().getString("uri").contains("/t/"))   // through the phone's proxy
        assertEquals("Living Room TV", LanCast.active?.name)
        assertFalse(main.playWhenReady)
        compose.onNodeWithText("Exit").performClick()
        // Exit must both stop the TV and let the local player resume.
        until { tvStatus().getString("state") == "STOPPED" && main.playWhenReady }
        assertNull(LanCast.active)

        pick()
        // Waits for at least one second of TV playback so the handoff below has a position to
        // carry over.
        until { tvStatus().getDouble("position") >= 1.0 }
        compose.onNodeWithContentDescription("Cast to another TV").performClick()
        compose.onNodeWithText("Other device").performClick()
        until { tvStatus().getString("state") == "STOPPED" && main.playWhenReady }
        // At least 1000 ms locally shows the TV position was applied to the phone player.
        assertTrue(main.currentPosition >= 1000)   // the phone goes on where the TV was
        compose.onNodeWithText("Exit").assertDoesNotExist()
    }

    @Test fun castProxyRewritesPlaylistsCutsRawTsAndRefusesAWrongToken() {
        val hls = startCastProxy(url("/p.m3u8"), lo)
        // Everything up to and including the last slash of the proxy URL is the prefix that every
        // rewritten URL must share.
        val base = hls.url.substringBeforeLast('/') + "/"
        val text = get(hls.url).second
        // Non-comment lines cover both the relative and the absolute segment, so both must now
        // point at the proxy.
        text.lines().filter { it.isNotBlank() && !it.startsWith("#") }.forEach { assertTrue(it, it.startsWith(base)) }
        assertTrue(text.contains("URI=\"$base"))
        assertTrue(seg.contentEquals(bytes(text.lines().first { it.startsWith(base) })))

        val ts = startCastProxy(url("/raw.ts"), lo)
        // A raw TS source is served as HLS, with the stream cut into segments.
        assertEquals(CastProxy.HLS, ts.mime); assertTrue(ts.tsSegments)
        val live = get(ts.url).second
        assertTrue(live.contains("#EXTINF:"))
        val first = bytes(live.lines().last { it.startsWith("http") })
        // A segment must start with the 0x47 sync byte and hold whole 188-byte packets.
        assertEquals(0x47, first[0].toInt()); assertEquals(0, first.size % 188)

        // Swapping the hex token for a different one must yield 404.
        assertEquals(404, get(ts.url.replace(Regex("/t/[0-9a-f]+/"), "/t/0123456789abcdef/")).first)

        // An MP3 stream is passed through as it is, not cut as TS.
        val mp3 = startCastProxy(url("/radio.mp3"), lo)
        assertEquals("audio/mpeg", mp3.mime)
        assertTrue(seg.contentEquals(bytes(mp3.url)))
    }

    @Test fun googleCastThroughTheStandInSession() {
        val item = Item("p1|7", "News", "", "News", url("/p.m3u8"), "live", "p1")
        val castCtx = mutableStateOf<CastContext?>(CastContext.getSharedInstance(ctx))
        val sm = castCtx.value!!.sessionManager
        val scope = CoroutineScope(Dispatchers.Main)
        val rmcCallback = PlayerRmcCallback(castName, castFailed, castSession)
        val listener = CastListener(rmcCallback, ctx, castCtx, castSession, castName, casting, player, item, scope, otherDev, curUrl,
            castPos, title, resumeLocalRef, warn4k, castFailed, leaving, Play(item), {}, err, null)
        sm.addSessionManagerListener(listener, CastSession::class.java)

        // An audio-only device is refused with a toast, leaving no session and casting off.
        sm.startSession(CastDevice("Kitchen speaker", lo, CastDevice.CAPABILITY_AUDIO_OUT))
        assertTrue(ShadowToast.getTextOfLatestToast().contains("no screen"))
        assertNull(sm.currentCastSession); assertFalse(casting.value)

        // A video-capable device gets a load request whose content URL goes through the proxy.
        val s = sm.startSession(CastDevice("Bedroom TV", lo, CastDevice.CAPABILITY_VIDEO_OUT))
        until { s.remoteMediaClient!!.lastLoad != null }
        assertTrue(s.remoteMediaClient!!.lastLoad!!.mediaInfo!!.contentId.contains("/t/"))
        assertTrue(casting.value); assertFalse(player.playWhenReady)

        // An injected media error must produce the same text castErrorText builds for that code
        // and device.
        s.remoteMediaClient!!.fail(MediaError(104, "unsupported"))
        assertEquals(castErrorText(104, "Bedroom TV"), castFailed.value)

        // Ending the session turns casting off and restarts local playback.
        sm.endCurrentSession(true)
        sm.removeSessionManagerListener(listener, CastSession::class.java)
        assertFalse(casting.value); assertTrue(player.playWhenReady)
    }

    @Test fun leavingThePlayerEndsTheCastAndStopsProxyAndService() {
        val item = Item("p1|7", "News", "", "News", url("/p.m3u8"), "live", "p1")
        val app = shadowOf(ctx)
        // Casts straight to the stub's DLNA device; the waits below need both the active cast and
        // the started service.
        castOther(item, player, CoroutineScope(Dispatchers.Main), curUrl, castPos, title, ctx, resumeLocalRef, otherDev, casting, dlna(), true)
        until { LanCast.active != null && app.peekNextStartedService() != null }
        val proxied = tvStatus().getString("uri")
        // Disposing the effect, as leaving the player does, must stop the TV, clear
        // LanCast.active, stop CastService and shut the proxy.
        StopCastEffect(ctx).dispose()
        until { tvStatus().getString("state") == "STOPPED" }
        assertNull(LanCast.active)
        assertEquals(CastService::class.java.name, app.nextStoppedService.component!!.className)
        // The proxied URL must no longer answer once the proxy is stopped.
        assertTrue(runCatching { get(proxied) }.isFailure)
    }
}
