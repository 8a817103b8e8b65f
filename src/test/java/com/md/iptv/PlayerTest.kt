/*
 * Exercises PlayerScreen for live, movie, series and catch-up items against a MockWebServer that
 * acts as an Xtream provider and a subtitle service, recording every request path. The play state
 * decides what is composed: setting another Play switches streams and null closes the screen.
 * waitFor polls a condition while moving both Robolectric's main looper clock and the Compose
 * clock on, and on timeout its message lists the requests, the player state and the UI tree. The
 * main player is shared, so tearDown releases it and clears its stored field, and the next test
 * gets a new one.
 */
package com.md.iptv

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import java.net.InetAddress
import java.time.Duration
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** The full-screen player's jobs, through PlayerScreen with MockWebServer as the provider. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h1600dp")
class PlayerTest {
    /**
     * Runs a real ComponentActivity, whose window the player views are attached to and from which
     * services are started.
     */
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()
    private val server = MockWebServer()
    /**
     * Copy-on-write, because the server thread appends while the test thread reads.
     */
    private val paths = CopyOnWriteArrayList<String>()
    private val ctx get() = compose.activity
    /**
     * Seconds since the epoch, fixed at construction; guide times are built relative to it.
     */
    private val now = System.currentTimeMillis() / 1000
    /**
     * Number of coming requests that answer 500 before the normal response; the dispatcher counts
     * it down on each matching request.
     */
    private var seriesFails = 0
    private var guideFails = 0
    private val play = mutableStateOf<Play?>(null)
    private var closed = false
    private var pip = false
    private var playing = false

    /**
     * Guide titles are sent base64-encoded.
     */
    private fun b64(s: String) = Base64.getEncoder().encodeToString(s.toByteArray())
    private fun json(s: String) = MockResponse().setHeader("Content-Type", "application/json").setBody(s)
    private fun url(p: String) = server.url(p).toString()

    @Before fun setUp() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val p = request.path.orEmpty(); paths += p
                // API calls are told apart by their action query parameter, subtitle and file
                // calls by their path.
                val q = request.requestUrl!!
                return when {
                    // 403 for /refused paths, which brings up the refusal message.
                    p.startsWith("/refused") -> MockResponse().setResponseCode(403)
                    // The guide holds one programme from two hours ago to one hour ago with
                    // archive, and one starting in ten minutes without it.
                    q.queryParameter("action") == "get_simple_data_table" -> if (guideFails-- > 0) MockResponse().setResponseCode(500) else json("""{"epg_listings":[
                        {"title":"${b64("News")}","start_timestamp":"${now - 7200}","stop_timestamp":"${now - 3600}","start":"x","has_archive":1},
                        {"title":"${b64("Film at Ten")}","start_timestamp":"${now + 600}","stop_timestamp":"${now + 4200}","has_archive":0}]}""")
                    // One season with episode number 2 titled Pilot in mp4; the screen is expected
                    // to list it as "12 Pilot".
                    q.queryParameter("action") == "get_series_info" -> if (seriesFails-- > 0) MockResponse().setResponseCode(500)
                        else json("""{"episodes":{"1":[{"":"901","episode_num":2,"title":"Pilot","container_extension":"mp4"}]}}""")
                    // The search echoes the requested language and query back, so the release name
                    // is the movie title plus .2020.
                    p.startsWith("/api/v1/subtitles") -> json("""{"data":[{"attributes":{"language":"${q.queryParameter("languages")}",
                        "release":"${q.queryParameter("query")}.2020","files":[{"file_id":9,"file_name":"m.srt"}]}}]}""")
                    p == "/api/v1/login" -> json("""{"token":"t1"}""")
                    p == "/api/v1/download" -> json("""{"link":"${url("/files/9.srt")}"}""")
                    // Any file is a one-cue SRT; every other request, streams included, gets 2,048
                    // zero bytes.
                    p.startsWith("/files/") -> MockResponse().setBody("1\n00:00:01,000 --> 00:00:02,000\nHello\n")
                    else -> MockResponse().setBody(Buffer().write(ByteArray(2048)))
                }
            }
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
    }

    @After fun tearDown() {
        // The player is released on the UI thread before its field is cleared.
        compose.runOnUiThread { Players.main(ctx).release() }
        // Reflection clears the static mainPlayer field, so Players.main builds a new player in
        // the next test.
        Players::class.java.getDeclaredField("mainPlayer").apply { isAccessible = true }.set(null, null)
        server.shutdown()
    }

    private fun state() = AppState(ctx).apply {
        // One Xtream portal at the server root, with the trailing slash trimmed.
        savePortals(listOf(Portal("p1", "Mine", "xtream", url("/").trimEnd('/'), "u", "p")))
    }

    private fun item(key: String, name: String, path: String, kind: String, epgId: String = "", archiveDays: Int = 0) =
        Item(key, name, "", "G", if (kind == "series") path else url(path), kind, "p1", epgId, archiveDays)

    private fun show(st: AppState, first: Item) {
        play.value = Play(first)
        compose.setContent {
            // The callbacks record closing, picture in picture and the playing state, and the last
            // one sets play so the screen switches to the next item.
            play.value?.let { PlayerScreen(st, it, { closed = true }, false, { pip = true }, onPlayingChange = { p -> playing = p }) { next -> play.value = next } }
        }
    }

    private fun waitFor(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!cond()) {
            // On timeout the message lists every request, the player's state, URI and error, and
            // the UI tree when it can be printed.
            assertTrue("timed out waiting for $what; requests $paths; player " + Players.main(ctx).let { "${it.playbackState} ${it.currentMediaItem?.localConfiguration?.uri} ${it.playerError}" } + runCatching { compose.onRoot().printToString() }.getOrDefault(""),
                System.currentTimeMillis() < end)
            // idleFor moves the clock too, which ExoPlayer's timed work waits on
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            // Moves the Compose clock on as well, so UI delays and animations progress.
            compose.mainClock.advanceTimeBy(100)
            // Real time for the player and server threads.
            Thread.sleep(10)
        }
    }

    private fun shows(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    private fun requested(p: String) = paths.any { it.startsWith(p) }

    /**
     * Depth-first search for the first TapPlayerView in the view tree.
     */
    private fun tapView(v: View): TapPlayerView? = v as? TapPlayerView
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { tapView(g.getChildAt(it)) } }

    @Test fun liveChannelPlaysShowsNameAndNextAndARefusalInPlainWords() {
        show(state(), item("p1|1", "Channel One", "/live/u/p/1.ts", "live", "1"))
        waitFor("the stream request") { requested("/live/u/p/1.ts") }
        waitFor("what's next") { shows("Film at Ten") }
        compose.onNodeWithText("Channel One").assertExists()

        // Changing play recomposes PlayerScreen with the new item.
        play.value = Play(item("p1|2", "Channel Two", "/refused/2.ts", "live"))
        waitFor("the plain-words error") { shows("Your provider refused this video") }
    }

    @Test fun pictureSizeFromButtonAndPinchIsNamedAndRemembered() {
        show(state(), item("p1|3", "Channel Three", "/live/u/p/3.ts", "live"))
        // One tap moves Fit to Zoom, shows its toast and stores zoom.
        compose.onNodeWithContentDescription("Picture size: Fit").performClick()
        assertEquals("Picture size: Zoom", ShadowToast.getTextOfLatestToast())
        assertEquals("zoom", Store.str(ctx, FitMode.PREF_KEY))

        val view = tapView(ctx.window.decorView)!!
        // A pinch in (scale below 1) goes back to Fit and a pinch out (above 1) goes to Zoom, each
        // stored.
        compose.runOnUiThread { view.onPinch(0.8f) }
        assertEquals("Picture size: Fit", ShadowToast.getTextOfLatestToast())
        compose.onNodeWithContentDescription("Picture size: Fit").assertExists()
        compose.runOnUiThread { view.onPinch(1.3f) }
        assertEquals("zoom", Store.str(ctx, FitMode.PREF_KEY))
    }

    @Test fun movieResumesWhereItWasLeft() {
        // 42,000 ms is stored under the item's key, and the player must start there.
        Store.saveResume(ctx, "p1|m4", 42_000)
        show(state(), item("p1|m4", "Movie Four", "/movie/u/p/4.mp4", "movie"))
        waitFor("the stream request") { requested("/movie/u/p/4.mp4") }
        compose.runOnIdle { assertEquals(42_000L, Players.main(ctx).currentPosition) }
    }

    @Test fun replayPlaysAPastProgrammesCatchUpAddress() {
        show(state(), item("p1|5", "Channel Five", "/live/u/p/5.ts", "live", "5", archiveDays = 2))
        // Counts guide requests so far.
        fun guides() = paths.count { "get_simple_data_table" in it }
        waitFor("what's next") { guides() == 1 }
        // The guide fails once: that empty answer is not kept, so Replay asks again.
        guideFails = 1
        compose.onNodeWithContentDescription("Replay").performClick()
        waitFor("the failed guide") { guides() == 2 }
        // The second tap asks again, because the failed answer was not kept.
        compose.onNodeWithContentDescription("Replay").performClick()
        waitFor("the past programme") { shows("News") }
        compose.onNodeWithText("News", substring = true).performClick()
        waitFor("the catch-up request") { paths.any { it.startsWith("/timeshift/u/p/60/") && it.endsWith("/5.ts") } }
        // The title joins channel and programme names.
        waitFor("the title") { shows("Channel Five - News") }
    }

    @Test fun seriesListsEpisodesRetriesAndPlaysOne() {
        // The first series request fails, so Retry appears.
        seriesFails = 1
        show(state(), item("p1|s6", "Show Six", "66", "series"))
        waitFor("the error and Retry") { shows("Retry") }
        compose.onNodeWithText("Retry").performClick()
        waitFor("the episode list") { shows("12 Pilot") }
        compose.onNodeWithText("12 Pilot").performClick()
        // The episode URL is built from the episode's id and container.
        waitFor("the episode stream") { requested("/series/u/p/901.mp4") }
    }

    @Test fun anEpisodeClosedMidwayResumesThereAndTheSeriesKeyStaysUntouched() {
        val series = item("p1|s6", "Show Six", "66", "series")
        show(state(), series)
        waitFor("the episode list") { shows("12 Pilot") }
        compose.onNodeWithText("12 Pilot").performClick()
        waitFor("the episode stream") { requested("/series/u/p/901.mp4") }
        // Seeks on the idle UI thread; closing afterwards must save 125,000 ms.
        compose.runOnIdle { Players.main(ctx).seekTo(125_000) }
        play.value = null                                   // close the player
        compose.waitForIdle()
        play.value = Play(series)
        waitFor("the episode list") { shows("12 Pilot") }
        compose.onNodeWithText("12 Pilot").performClick()
        waitFor("the saved position") { Players.main(ctx).currentMediaItem != null && Players.main(ctx).currentPosition == 125_000L }
        // The position is saved for the episode, while the series item's resume stays 0.
        assertEquals(0L, Store.resume(ctx, series.key))
    }

    @Test fun downloadHandsTheMovieToTheDownloadEngine() {
        show(state(), item("p1|m7", "Movie Seven", "/movie/u/p/7.mp4", "movie"))
        compose.onNodeWithContentDescription("Download").performClick()
        assertEquals("Download queued: Movie Seven", ShadowToast.getTextOfLatestToast())
        // Polled until the download library lists the title.
        waitFor("the saved file") { HlsDl.library(ctx).any { it.title == "Movie Seven" } }
        // At least two requests for the file: playback made one and the download at least one
        // more.
        assertTrue(paths.count { it == "/movie/u/p/7.mp4" } >= 2)
    }

    @Test fun backgroundAudioStartsPlaybackServiceWithASessionAndStopsIt() {
        show(state(), item("p1|8", "Radio Eight", "/live/u/p/8.ts", "live"))
        compose.onNodeWithContentDescription("Background audio").performClick()
        // The toggle starts PlaybackService; the test builds it from the same intent and checks
        // that one session is open.
        val started: Intent = shadowOf(ctx.application).nextStartedService
        assertEquals(PlaybackService::class.java.name, started.component?.className)
        val service = Robolectric.buildService(PlaybackService::class.java, started).create()
        assertEquals(1, service.get().sessions.size)

        compose.onNodeWithContentDescription("Background audio").performClick()
        // A second tap stops the service.
        assertEquals(PlaybackService::class.java.name, shadowOf(ctx.application).nextStoppedService.component?.className)
        service.destroy()
    }

    @Test fun subtitlesSearchPickApplyAndRememberTheLanguage() {
        // Key, user and password make subtitle search available; subs_url points the client at
        // this server.
        Store.putStr(ctx, "os_key", "k1"); Store.putStr(ctx, "os_user", "me"); Store.putStr(ctx, "os_pass", "pw")
        Store.putStr(ctx, "subs_url", url("/api/v1"))
        show(state(), item("p1|m9", "Movie Nine", "/movie/u/p/9.mp4", "movie"))
        waitFor("the stream request") { requested("/movie/u/p/9.mp4") }
        compose.onNodeWithContentDescription("Subtitles").performClick()
        // The language field starts as en and is changed to de.
        compose.onNode(hasSetTextAction() and hasText("en")).performTextReplacement("de")
        compose.onNodeWithText("Search subtitles").performClick()
        waitFor("the result") { shows("Movie Nine.2020") }
        compose.onNodeWithText("Movie Nine.2020", substring = true).performClick()
        waitFor("the subtitle on the stream") {
            // Applying a subtitle adds one subtitle configuration to the current item.
            Players.main(ctx).currentMediaItem?.localConfiguration?.subtitleConfigurations?.size == 1
        }
        assertEquals("de", Players.main(ctx).currentMediaItem!!.localConfiguration!!.subtitleConfigurations[0].language)
        assertTrue(requested("/api/v1/login") && requested("/api/v1/download") && requested("/files/9.srt"))
        // The chosen language is stored for next time.
        assertEquals("de", Store.str(ctx, "os_lang"))
    }

    /**
     * A key typed in Settings must make the player show its Subtitles button once the screen
     * switches.
     */
    @Test fun aSubtitleKeyTypedInSettingsBringsTheSubtitlesButton() {
        val st = state()
        var settings by mutableStateOf(true)
        compose.setContent { if (settings) SettingsScreen(st) else PlayerScreen(st, Play(item("p1|m12", "Movie Twelve", "/movie/u/p/12.mp4", "movie")), {}, false, {}) {} }
        compose.onNodeWithText("Subtitle API key").performTextInput("k1")
        // Switches inside runOnIdle, after the typed text has been handled.
        compose.runOnIdle { settings = false }
        compose.onNodeWithContentDescription("Subtitles").assertExists()
    }

    @Test fun switchingStreamsPipAndClose() {
        val a = item("p1|10", "Chan Ten", "/live/u/p/10.ts", "live")
        val b = item("p1|11", "Chan Eleven", "/live/u/p/11.ts", "live")
        // The playlist lets Next move from a to b.
        val st = state().apply { playlist = listOf(a, b) }
        show(st, a)
        waitFor("the first stream") { requested("/live/u/p/10.ts") }
        compose.onNodeWithContentDescription("Next").performClick()
        waitFor("the second stream") { requested("/live/u/p/11.ts") }
        waitFor("its name") { shows("Chan Eleven") }
        // onPlayingChange has reported true.
        assertTrue(playing)
        compose.onNodeWithContentDescription("Picture in picture").performClick()
        assertTrue(pip)
        compose.onNodeWithContentDescription("Close").performClick()
        assertTrue(closed)
    }
}
