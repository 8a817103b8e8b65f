/*
 * Drives MainActivity through Compose UI tests under Robolectric, against a MockWebServer whose
 * dispatcher answers Xtream player_api actions and records every request path. Each test seeds the
 * Store through ready, then launch sets this year's unlock and starts the activity, keeping the
 * scenario for tearDown. The tests cover the legal notice, Setup, the Home cards, the bars, back
 * handling, the TV layout's menu key, the adult lock, guide replay and the expiry code. They wait
 * on visible text through waitText. The empty rule attaches to whichever activity the scenario
 * launched.
 */
package com.md.iptv

import android.app.Application
import android.view.KeyEvent
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.performTextInput
import androidx.activity.compose.setContent
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.TimeUnit

/** The start: MainActivity with its legal gate, Home, the bars, More and the player. */
@RunWith(RobolectricTestRunner::class)
class RootTest {
    /**
     * An empty rule sets no content of its own; it finds the Compose hierarchy of the launched
     * activity.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val ctx get() = ApplicationProvider.getApplicationContext<Application>()
    private val server = MockWebServer()
    private var scenario: ActivityScenario<MainActivity>? = null
    /**
     * A copy-on-write list, because the dispatcher adds paths on the server's threads while the
     * test reads them.
     */
    private val paths = java.util.concurrent.CopyOnWriteArrayList<String>()
    /**
     * Seconds; the guide listing is placed relative to this moment.
     */
    private val now = System.currentTimeMillis() / 1000

    /**
     * Closes the activity before shutting down the server it may still be calling.
     */
    @After fun tearDown() { scenario?.close(); server.shutdown() }

    /** An Xtream provider with one category of two channels, one of them adult, and a past archived
     *  programme on the first. */
    private fun xtream(delayMs: Long = 0) {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // The full path with its query is recorded before filtering, so timeshift and live
                // requests can be checked later.
                paths += request.path.orEmpty()
                // Anything but player_api gets a 404, which is how the portal at /nothing produces
                // the not-found error.
                if (request.requestUrl?.encodedPath != "/player_api.php") return MockResponse().setResponseCode(404)
                // Stream 7 is in News with three archive days; stream 8 sits in the Adult
                // category.
                val body = when (request.requestUrl?.queryParameter("action")) {
                    "get_live_categories" -> """[{"category_id":"1","category_name":"News"},{"category_id":"2","category_name":"Adult"}]"""
                    "get_live_streams" -> """[{"stream_id":7,"name":"News One","category_id":"1","tv_archive":1,"tv_archive_duration":3},{"stream_id":8,"name":"Night XXX","category_id":"2"}]"""
                    "get_simple_data_table" -> """{"epg_listings":[{"title":"${java.util.Base64.getEncoder().encodeToString("Weather".toByteArray())}",
                        "start_timestamp":"${now - 1500}","stop_timestamp":"${now - 120}","has_archive":1}]}"""
                    else -> "[]"
                }
                // The same delay applies to every answer, which keeps the loading indicator on
                // screen long enough to be seen.
                return MockResponse().setBody(body).setBodyDelay(delayMs, TimeUnit.MILLISECONDS)
            }
        }
        // Must run before portal(), which reads server.url.
        server.start()
    }

    private fun ready(vararg portals: Portal) {
        // Storing the current LEGAL_VERSION counts as agreement, so the legal gate is skipped.
        Store.putStr(ctx, "legal_ok", LEGAL_VERSION)
        Store.putStr(ctx, "previews", "0")
        Store.savePortals(ctx, portals.toList())
    }

    /** Launches MainActivity behind the expiry gate: the store holds this year's unlock, as
     *  ExpiryScreen stores it once the user has entered the year's code. */
    private fun launch(): ActivityScenario<MainActivity> {
        // The current year, as text.
        Store.putStr(ctx, "unlock_year", java.util.Calendar.getInstance().get(java.util.Calendar.YEAR).toString())
        // Kept in scenario so tearDown can close it.
        return ActivityScenario.launch(MainActivity::class.java).also { scenario = it }
    }
    private fun portal(pass: String = "pw") =
        Portal("x1", "Mine", "xtream", server.url("/").toString().trimEnd('/'), "u", pass)
    /**
     * Waits up to ten seconds for the text; on timeout it prints the semantics tree and rethrows.
     */
    private fun waitText(t: String) = try { compose.waitUntil(10_000) { compose.onAllNodesWithText(t).fetchSemanticsNodes().isNotEmpty() } }
        catch (e: Throwable) { println(compose.onRoot().printToString()); throw e }

    @Test fun firstStartShowsTheLegalNoticeUntilAgreed() {
        launch()
        // Exit finishes the activity instead of continuing.
        compose.onNodeWithText("Exit").performClick()
        scenario!!.onActivity { assertTrue(it.isFinishing) }
        scenario!!.close()

        launch()
        // The box must be ticked before Agree is clicked; with no portal the app then lands on
        // Setup.
        compose.onNodeWithText("I have read and agree to the Terms of Use and Disclaimer.").performClick()
        compose.onNodeWithText("Agree and continue").performClick()
        waitText("Portals")
        scenario!!.close()

        launch()
        // The third launch shows no gate, because the agreement was stored.
        compose.onAllNodesWithText("Agree and continue").fetchSemanticsNodes().let { assertTrue(it.isEmpty()) }
    }

    @Test fun noPortalOpensSetup() {
        ready()
        launch()
        waitText("Portals")
    }

    @Test fun catalogueLoadsWithProgressAndPlainErrors() {
        xtream(delayMs = 300)
        // The second portal points at /nothing, so its load fails with a 404 while the first one
        // loads.
        ready(portal(), Portal("x2", "Other", "xtream", server.url("/nothing").toString()))
        launch()
        compose.onNodeWithText("Live TV").performClick()
        // The 300 ms delay keeps an indeterminate progress bar up while the catalogue loads.
        compose.waitUntil(5_000) {
            compose.onAllNodes(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).fetchSemanticsNodes().isNotEmpty()
        }
        waitText("News One")
        waitText("Other: Your provider was not found at this address. Check the portal address in Setup.")
    }

    @Test fun homeCardsQuickListAndBackAsksToExit() {
        xtream(); ready(portal())
        launch()
        compose.onNodeWithText("Live TV").performClick()
        waitText("News One")
        compose.onNodeWithContentDescription("Menu").performClick()          // top bar: Home
        compose.onNodeWithText("Video Club").performClick()                 // selects the card
        compose.onNodeWithText("Video Club").performClick()                 // opens it
        compose.onNodeWithContentDescription("Menu").performClick()
        compose.waitForIdle()
        // Back on Home asks before leaving the app.
        scenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.onNodeWithText("Exit the app?").assertExists()
        compose.onNodeWithText("Cancel").performClick()
        // The quick list of Live TV: "ALL" opens the section unfiltered through takeStart.
        compose.onNodeWithText("Live TV").performClick()                     // selects the card
        // With the Live TV card selected, "ALL" opens the section.
        compose.onNodeWithText("ALL").performClick()
        waitText("News One")
    }

    @Test fun barsBackAndTheRemoteMenuKey() {
        xtream(); ready(portal())
        launch()
        compose.onNodeWithText("Live TV").performClick()
        waitText("News One")
        compose.onNodeWithText("More").performClick()                        // bottom bar
        compose.onNodeWithText("Settings").performClick()
        compose.waitForIdle()
        // Back from Settings returns to the More menu rather than leaving the section.
        scenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.onNodeWithText("Downloads").assertExists()                    // back on the menu
        compose.onNodeWithText("Live TV").performClick()                     // bottom bar
        waitText("News One")
        compose.waitForIdle()
        // Back from Live TV goes to Home instead of asking to exit.
        scenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.onNodeWithText("Exit the app?").assertDoesNotExist()
        compose.onNodeWithText("Video Club").assertExists()                   // Home

        AppState(ctx).chooseLayout("tv")
        // chooseLayout stores the choice; recreate rebuilds the activity under the TV layout.
        scenario!!.recreate()
        compose.waitForIdle()
        // The menu key opens the menu that holds Setup.
        scenario!!.onActivity { it.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)) }
        compose.onNodeWithText("Setup").assertExists()
        compose.onNodeWithContentDescription("Refresh").assertDoesNotExist()  // no bars in TV layout
    }

    @Test fun openingAChannelShowsThePlayerAndAdultLocksAgain() {
        xtream(); ready(portal())
        launch()
        compose.onNodeWithText("Live TV").performClick()
        waitText("News One")
        compose.onNodeWithText("News One").performClick()
        // Waits until the server has been called and the player shows the channel's name.
        compose.waitUntil(10_000) { server.requestCount > 0 && compose.onAllNodesWithText("News One").fetchSemanticsNodes().isNotEmpty() }
        // Opens the adult lock, so the next checks show that closing the player, going Home and
        // stopping each lock it again.
        AdultLock.tryPin(ctx, "6969")
        compose.waitForIdle()
        scenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }  // close the player
        compose.onNodeWithContentDescription("Menu").performClick()
        compose.waitForIdle()
        assertFalse(AdultLock.open)                                          // Home locks again
        AdultLock.tryPin(ctx, "6969")
        scenario!!.moveToState(androidx.lifecycle.Lifecycle.State.CREATED)
        assertFalse(AdultLock.open)                                          // and so does stopping
    }

    @Test fun replayInThePhoneGuidePlaysTheProgrammesCatchUpAddress() {
        xtream(); ready(portal())
        launch()
        compose.onNodeWithText("Live TV").performClick()
        waitText("News One")
        // The Favorite button inside the News One row is clicked before the guide is opened.
        compose.onNode(hasContentDescription("Favorite") and hasAnyAncestor(hasText("News One"))).performClick()
        compose.onNodeWithText("TV Guide").performClick()
        waitText("Weather")
        compose.onNodeWithText("Weather").performClick()
        compose.onNodeWithText("Replay").performClick()
        waitText("News One - Weather")
        // 23 matches the programme's length: (now − 120) − (now − 1500) = 1380 s, which is 23
        // minutes; u and pw are the portal's credentials and 7 is the stream id.
        compose.waitUntil(10_000) { paths.any { it.startsWith("/timeshift/u/pw/23/") && it.endsWith("/7.ts") } }
        // Replay asked only for the catch-up address, never the live stream.
        assertFalse(paths.any { it.startsWith("/live/") })
    }

    @Test fun expiryGateAcceptsOnlyTheYearsCode() {
        ready()
        var unlocked = false
        launch().onActivity { a ->
            Store.putStr(ctx, "unlock_year", "0")
            a.setContent { a.ExpiryScreen(2027) { unlocked = true } }
        }
        compose.onNodeWithText("Access code").performTextInput("1111")
        compose.onNodeWithText("Unlock").performClick()
        // A wrong code leaves the screen locked and shows an error.
        compose.onNodeWithText("Wrong code").assertExists()
        compose.onNodeWithText("Access code").performTextInput("1403")
        compose.onNodeWithText("Unlock").performClick()
        assertTrue(unlocked)
        // A correct code stores its year in unlock_year.
        assertEquals("2027", Store.str(ctx, "unlock_year"))
    }
}
