/*
 * Tests the multi-view screen with three live items whose URLs point at a local MockWebServer that
 * counts requests by path and answers each one with text no player can parse. pick fills the first
 * empty tile through its search, until moves Robolectric's main looper clock on while giving the
 * player threads real time, and tilePlayers finds each tile's ExoPlayer by walking the activity's
 * view tree. The shown flag drops the screen from composition when a channel is opened, which lets
 * a test check what leaving does to the tile players.
 */
package com.md.iptv

import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextReplacement
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import androidx.test.core.app.ApplicationProvider
import java.net.InetAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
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

/** Multi view: tiles filled through the search play their own streams from a provider on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
class MultiViewTest {
    @get:Rule val rule = createComposeRule()
    private val server = MockWebServer()
    /**
     * Requests per path; written by the server's threads while the test thread reads it.
     */
    private val hits = ConcurrentHashMap<String, Int>()
    private lateinit var st: AppState
    private lateinit var activity: ComponentActivity
    /**
     * Compose state, so setting it false in the open callback removes MultiViewScreen from
     * composition.
     */
    private var shown by mutableStateOf(true)
    /**
     * The Play handed to the open callback, kept for the test to compare.
     */
    private var opened: Play? = null

    @Before fun up() {
        // Every stream answers with bytes no extractor reads, so each start ends in a playback error.
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // merge starts a path at 1 and adds 1 on each repeat, so the value is how many
                // times that path was fetched.
                hits.merge(request.path!!, 1, Int::plus)
                return MockResponse().setBody("not a stream ".repeat(200))
            }
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        st = AppState(ApplicationProvider.getApplicationContext())
        // Names double as URL paths, One becoming /One.ts, so hits and tilePlayers use the same
        // keys.
        st.live = listOf("One", "Two", "Bad").map { Item("p1|$it", it, "", "News", server.url("/$it.ts").toString(), "live", "p1") }
        rule.setContent {
            // Kept so tilePlayers can walk the window's views and tests can read its flags.
            activity = LocalContext.current as ComponentActivity
            // Like MainActivity, opening a channel replaces the screen with the main player.
            if (shown) MultiViewScreen(st) { opened = it; shown = false }
        }
    }

    @After fun down() = server.shutdown()

    private fun pick(name: String) {
        // Takes the first empty tile's button each time, so successive picks fill successive
        // tiles.
        rule.onAllNodesWithText("Pick a channel")[0].performClick()
        rule.onNode(hasSetTextAction()).performTextReplacement(name)
        // The search field also shows the name, so the match leaves it out and keeps the clickable
        // result row.
        rule.onNode(hasText(name) and hasClickAction() and !hasSetTextAction()).performClick()
    }

    /** Moves the clock on in small steps, letting the players' threads and the server work. */
    private fun until(what: () -> Boolean) {
        // Up to 300 rounds, each moving the clock 100 ms, so about 30 s of clock time before
        // giving up.
        repeat(300) {
            if (what()) return
            // Give the player's loader threads real time before the clock moves on, so a request
            // is seen in the 100 ms step it was made in.
            repeat(10) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(5); if (what()) return }
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS)
        }
        // Reached only when every round ran out, so a timeout shows as a failed assertion.
        assertTrue(what())
    }

    /** Tile players by the path of the stream they opened. */
    private fun tilePlayers(): Map<String, ExoPlayer> {
        val out = HashMap<String, ExoPlayer>()
        fun walk(v: View) {
            // Keyed by the URI path of the player's current item, for example /One.ts.
            if (v is PlayerView) (v.player as ExoPlayer).let { p -> out[p.currentMediaItem!!.localConfiguration!!.uri.path!!] = p }
            if (v is ViewGroup) for (k in 0 until v.childCount) walk(v.getChildAt(k))
        }
        // Lets composition settle, so the players' views are in the tree before the walk.
        rule.waitForIdle()
        walk(activity.window.decorView)
        return out
    }

    @Test fun twoTilesFilledBySearchOpenTheirOwnStreamsAndOneIsAudible() {
        pick("One"); pick("Two")
        until { hits.containsKey("/One.ts") && hits.containsKey("/Two.ts") }
        val p = tilePlayers()
        // The first tile starts audible and the second muted; clicking the single Sound off
        // control moves the sound to the other tile, and one Sound off control remains.
        assertEquals(listOf(1f, 0f), listOf(p.getValue("/One.ts").volume, p.getValue("/Two.ts").volume))
        rule.onNodeWithContentDescription("Sound off").performClick()
        assertEquals(listOf(0f, 1f), listOf(p.getValue("/One.ts").volume, p.getValue("/Two.ts").volume))
        rule.onNodeWithContentDescription("Sound off").assertExists()
    }

    @Test fun aFailingTileRetriesTwiceTwoAndAHalfSecondsApartThenSaysSoPlainly() {
        pick("Bad")
        val at = ArrayList<Long>()
        until {
            // Adds the current clock time once for each new request, so at holds the time of every
            // request.
            while (at.size < (hits["/Bad.ts"] ?: 0)) at += SystemClock.uptimeMillis()
            rule.onAllNodesWithText("This channel could not be played").fetchSemanticsNodes().isNotEmpty()
        }
        // One first try plus two retries.
        assertEquals(3, at.size)
        // 2.5 s apart, less at most the one 100 ms clock step in which a request is noticed
        assertTrue(at.zipWithNext { a, b -> b - a }.all { it >= 2400 })
        // Ten more clock seconds bring no fourth request, so retrying has stopped.
        shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.SECONDS)
        assertEquals(3, hits["/Bad.ts"])
    }

    @Test fun openingATileHandsItToTheMainPlayerAndLeavingReleasesTheTilePlayers() {
        pick("One")
        until { hits.containsKey("/One.ts") }
        val player = tilePlayers().getValue("/One.ts")
        // The screen is kept on while tiles play, and the flag is cleared once the screen leaves
        // composition.
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        rule.onNodeWithText("One").performClick()
        rule.waitForIdle()
        // The opened Play must equal one built from the One item alone.
        assertEquals(Play(st.live[0]), opened)
        assertTrue(player.isReleased)
        assertFalse(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
    }

    @Test fun searchShowsAtMostAHundredLiveMatchesAndHidesAdultOnesWhileLocked() {
        // 150 plain matches plus one adult item whose name also contains "ch".
        st.live = (1..150).map { Item("p1|$it", "Ch $it", "", "News", "", "live", "p1") } +
            Item("p1|x", "Ch X", "", "Night", "", "live", "p1", adult = true)
        rule.onAllNodesWithText("Pick a channel")[0].performClick()
        rule.onNode(hasSetTextAction()).performTextReplacement("ch")
        // Index 99 is the hundredth row; the failing scroll to index 100 shows the list stops at
        // 100.
        rule.onNode(hasScrollAction()).performScrollToIndex(99)
        rule.onNodeWithText("Ch 100").assertExists()
        assertTrue(runCatching { rule.onNode(hasScrollAction()).performScrollToIndex(100) }.isFailure)
        rule.onNode(hasSetTextAction()).performTextReplacement("ch x")
        rule.onNodeWithText("Ch X").assertDoesNotExist()
        AdultLock.open = true
        // finally restores the lock even when the assert fails, since AdultLock is shared across
        // tests.
        try { rule.onNodeWithText("Ch X").assertExists() } finally { AdultLock.open = false }
    }
}
