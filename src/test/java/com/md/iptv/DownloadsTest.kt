/*
 * Tests for the download engine HlsDl and DownloadsScreen, run against a MockWebServer on loopback
 * whose dispatcher answers by request path. HlsDl keeps its jobs and saved files in shared state
 * across tests, so start() clears both and stop() cancels whatever is left and waits for it before
 * shutting the server. A latch lets a test hold one download open on "/gated.mp4" to watch a
 * second job wait its turn. A counter makes "/slow.mp4" stream slowly once and then return 404, so
 * a retry fails. Most tests enqueue, poll until HlsDl.jobs empties, then check the library, the
 * requests the server saw, or the screen.
 */
package com.md.iptv

import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.InetAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** Downloads: the HlsDl engine and the Downloads screen, with files and HLS from MockWebServer. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h1400dp")
class DownloadsTest {
    /**
     * Uses the default dispatcher; the downloads run on their own threads, so the tests poll HlsDl
     * state instead of relying on compose idling.
     */
    @get:Rule val rule = createComposeRule()
    /**
     * A getter, so each use fetches the application of the test that is running.
     */
    private val ctx get() = ApplicationProvider.getApplicationContext<android.app.Application>()
    private val server = MockWebServer()
    /**
     * Starts at count zero, so "/gated.mp4" answers at once unless a test swaps in
     * CountDownLatch(1); the dispatcher reads this field on every request, so the swap takes
     * effect.
     */
    private var gate = CountDownLatch(0)
    /**
     * Counts "/slow.mp4" requests: the first gets 2,000,000 bytes at 32 KiB per 100 ms, about 6 s
     * in all, long enough to cancel mid-transfer; every later one gets 404.
     */
    private var slowCalls = 0

    @Before fun start() {
        // The job list lives in the HlsDl object, so jobs left by an earlier test would otherwise
        // show up here.
        HlsDl.jobs.clear()
        // Empties the download folder so HlsDl.library starts with nothing saved.
        HlsDl.dir(ctx).deleteRecursively()
        server.dispatcher = object : Dispatcher() {
            // Runs on the server's threads; "/gated.mp4" blocks there for up to 10 s until the
            // test counts the gate down.
            override fun dispatch(request: RecordedRequest): MockResponse = when (request.path) {
                "/gated.mp4" -> { gate.await(10, TimeUnit.SECONDS); bytes(300_000) }
                "/film.mp4" -> bytes(300_000)
                "/big.mp4" -> bytes(1_500_000)
                "/e1.mp4", "/e2.mp4" -> bytes(2048)
                "/ep/master.m3u8" -> MockResponse().setBody("#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=800000\nlow/index.m3u8\n")
                "/ep/low/index.m3u8" -> MockResponse().setHeader("Content-Type", "application/vnd.apple.mpegurl")
                    .setBody("#EXTM3U\n#EXTINF:2,\nseg0.ts\n#EXTINF:2,\nseg1.ts\n#EXT-X-ENDLIST\n")
                "/ep/low/seg0.ts", "/ep/low/seg1.ts" -> bytes(1000)
                "/slow.mp4" -> if (slowCalls++ == 0) bytes(2_000_000).throttleBody(32 * 1024, 100, TimeUnit.MILLISECONDS)
                    else MockResponse().setResponseCode(404)
                else -> MockResponse().setResponseCode(404)
            }
        }
        // Port 0 lets the OS pick a free port; url() reads it back through server.url.
        server.start(InetAddress.getByName("127.0.0.1"), 0)
    }

    @After fun stop() {
        // Opens the gate first, so a request blocked in await returns at once instead of waiting
        // out its 10 s.
        gate.countDown()
        // Iterates a copy, so the loop is not affected if cancel changes the list.
        HlsDl.jobs.toList().forEach { HlsDl.cancel(it) }
        // No worker may still be mid-request when the server shuts down.
        until { HlsDl.jobs.none { it.state == "running" } }
        server.shutdown()
    }

    /**
     * Only the length matters to the tests; sizes and byte counts below are checked against n.
     */
    private fun bytes(n: Int) = MockResponse().setBody(Buffer().write(ByteArray(n) { (it % 251).toByte() }))
    private fun url(p: String) = server.url(p).toString()
    /**
     * Polls every 10 ms; after 15 s check throws IllegalStateException("timed out").
     */
    private fun until(ok: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!ok()) { check(System.currentTimeMillis() < end) { "timed out" }; Thread.sleep(10) }
    }
    /**
     * Returns only once HlsDl drops the job. Finished jobs leave the list, but a failed one stays,
     * as the cancel test shows, so this helper suits only paths that succeed.
     */
    private fun download(title: String, path: String, logo: String = "") {
        HlsDl.enqueue(ctx, title, url(path), 0, 0, logo)
        until { HlsDl.jobs.isEmpty() }
    }
    private fun screen(onPlay: (Play) -> Unit = {}) = rule.setContent { DownloadsScreen(AppState(ctx), onPlay) }

    @Test fun queuedMovieAndHlsEpisodeRunInTurnAndEndSaved() {
        // Holds the film's request open so the episode queued after it can be seen waiting.
        gate = CountDownLatch(1)
        val portal = Portal("p1", "Mine", "m3u", url("/list.m3u"))
        val series = Item("p1|s", "Show", "poster-s", "Drama", "s", "series", "p1")
        playerScreenQueueDownload(Item("p1|f", "Film", "poster-f", "", url("/gated.mp4"), "movie", "p1"), ctx, portal, url("/gated.mp4"), "Film")
        assertEquals("Download queued: Film", ShadowToast.getTextOfLatestToast())
        playerScreenQueueDownload(series, ctx, portal, url("/ep/master.m3u8"), "Show - Season 1 Episode 2. Pilot")
        // Jobs keep enqueue order: the film first, then the episode.
        val (film, ep) = HlsDl.jobs.toList()
        until { film.state == "running" }
        // One job runs at a time; the second stays "waiting" while the first is held.
        assertEquals("waiting", ep.state)
        // Queuing a download starts DownloadService.
        assertEquals(DownloadService::class.java.name, shadowOf(ctx).nextStartedService.component?.className)
        gate.countDown()
        until { HlsDl.jobs.isEmpty() }

        assertEquals("done" to "done", film.state to ep.state)
        // For a plain file, done and total count bytes.
        assertEquals(300_000L to 300_000L, film.done to film.total)
        // For HLS they count segments: the media playlist lists two.
        assertEquals(2L to 2L, ep.done to ep.total)
        // Drains the server's request log in order: the film finishes before the episode starts,
        // then the master playlist leads to the low-rate variant and its two segments.
        assertEquals(listOf("/gated.mp4", "/ep/master.m3u8", "/ep/low/index.m3u8", "/ep/low/seg0.ts", "/ep/low/seg1.ts"),
            List(server.requestCount) { server.takeRequest().path })
        val lib = HlsDl.library(ctx).associateBy { it.title }
        assertEquals(300_000L, lib.getValue("Film").size)
        // Two 1000-byte segments are joined into one .ts file of 2000 bytes.
        assertEquals(2000L to "ts", lib.getValue("Show - Season 1 Episode 2. Pilot").let { it.size to it.file.extension })
    }

    @Test fun cancelRunningRetryAndRemoveEnded() {
        screen()
        HlsDl.enqueue(ctx, "Slow film", url("/slow.mp4"), 0, 0, "")
        val job = HlsDl.jobs.single()
        // Waits for bytes to arrive so the cancel hits a transfer under way.
        rule.waitUntil(15_000) { job.state == "running" && job.done > 0 }
        // The running job's row is the only one, so its first clickable node is the close control.
        rule.onAllNodes(hasClickAction())[0].performClick()          // Close on the running job
        rule.waitUntil(15_000) { HlsDl.jobs.none { it.state == "running" } }
        rule.onNodeWithText("Cancelled").assertExists()

        // After a cancel the same slot holds Retry; slowCalls is now 1, so the second request gets
        // 404.
        rule.onAllNodes(hasClickAction())[0].performClick()          // Retry: the server now answers 404
        rule.waitUntil(15_000) { job.state == "failed" }
        // The 404 is shown through Api.friendly's sentence, after "Failed: ".
        rule.onNodeWithText("Failed: Your provider was not found", substring = true).assertExists()

        // On an ended job the second clickable node is the delete control.
        rule.onAllNodes(hasClickAction())[1].performClick()          // Delete the ended job
        rule.waitForIdle()
        assertTrue(HlsDl.jobs.isEmpty())
        rule.onNodeWithText("Slow film").assertDoesNotExist()
        // Neither the cancelled nor the failed attempt leaves a file in the library.
        assertTrue(HlsDl.library(ctx).isEmpty())
    }

    @Test fun savedMoviesAndSeriesShowPlayAndDelete() {
        download("Film", "/film.mp4", "poster-f")
        download("Show - Season 1 Episode 1. Pilot", "/e1.mp4")
        download("Show - Season 2 Episode 1. Return", "/e2.mp4")
        var played: Play? = null
        screen { played = it }

        rule.onNodeWithText("Film").assertExists()
        // 300,000 / 1024 = 292.97, shown as "292", so the size is cut down rather than rounded.
        rule.onNodeWithText("292 KB").assertExists()
        assertEquals("poster-f", HlsDl.library(ctx).first { it.title == "Film" }.poster)
        // Episodes group under their show: two files of 2048 bytes make 4096 bytes, shown as 4 KB.
        rule.onNodeWithText("2 episodes  |  4 KB").assertExists()
        // Clicking the show row expands it into seasons, each listing "episode. title".
        rule.onNodeWithText("Show").performClick()
        rule.onNodeWithText("Season 1").assertExists()
        rule.onNodeWithText("Season 2").assertExists()
        rule.onNodeWithText("1. Return").assertExists()

        rule.onNodeWithText("Film").performClick()
        val film = File(HlsDl.dir(ctx), "Film.mp4")
        assertEquals(Uri.fromFile(film).toString(), played!!.item.url)

        // With the show expanded, the first "Delete" icon belongs to Season 1's only episode.
        rule.onAllNodesWithContentDescription("Delete")[0].performClick()   // Season 1's episode
        rule.onNodeWithText("1. Pilot").assertDoesNotExist()
        assertEquals(2, HlsDl.library(ctx).size)

        rule.onNodeWithText("Delete all episodes").performClick()
        // "Delete all episodes" asks first; this click confirms it.
        rule.onNodeWithText("Delete").performClick()
        rule.onNodeWithText("Show").assertDoesNotExist()
        assertEquals(listOf("Film"), HlsDl.library(ctx).map { it.title })
        // Deleting a show's episodes leaves the saved film on disk.
        assertTrue(film.exists())
    }

    @Test fun storageBarShowsUsedAndFree() {
        download("Big film", "/big.mp4")
        screen()
        // 1,500,000 / 1024 / 1024 = 1.43, shown as "1.4 MB".
        rule.onNodeWithText("1.4 MB used by downloads  |  ", substring = true).assertExists()
        // Keeps only the unit after the space, so the check still holds if free space shifts
        // between this read and the screen's.
        val free = formatSize(HlsDl.dir(ctx).usableSpace).substringAfter(' ')
        rule.onNodeWithText("$free free", substring = true).assertExists()
        val bar = rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo))
            .fetchSemanticsNode().config[SemanticsProperties.ProgressBarRangeInfo]
        // The bar shows the used share of space: above zero once a file is saved, below one while
        // space is left.
        assertTrue(bar.current > 0f && bar.current < 1f)
    }

    @Test fun titlesSplitIntoShowSeasonAndEpisode() {
        // Leading zeros in the numbers are dropped and the text after ". " is the episode title.
        assertEquals(ShowInfo("Show", 2, 5, "Pilot"), ShowInfo.parse("Show - Season 02 Episode 005. Pilot"))
        // With no show name before the season, the second argument stands in and the title is
        // empty.
        assertEquals(ShowInfo("Fallback", 1, 3, ""), ShowInfo.parse("Season 1 - Episode 3", "Fallback"))
        // A title with no season or episode keeps season and episode at 0 and puts the whole text
        // in the title slot.
        assertEquals(ShowInfo("", 0, 0, "Film"), ShowInfo.parse("Film"))
        assertFalse(ShowInfo.parse("Film").let { it.season > 0 || it.episode > 0 })
    }
}
