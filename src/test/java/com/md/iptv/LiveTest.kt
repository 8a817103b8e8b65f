/*
 * Compose UI tests for the live channel list, its category manager, the live preview, favourites,
 * the TV layouts driven by remote keys, both programme guides and the adult PIN lock. Each test
 * builds an AppState with a hand-made channel list; tests that need a provider start a
 * MockWebServer through xtream(), which answers by the action query parameter, never answers
 * stream requests, and can fail the guide a set number of times. The preview player is a
 * process-wide object, so state() reads it after flushing the main looper, and closeTheLock() both
 * relocks AdultLock and clears that player before every test. Tests wait on player state or text
 * appearing rather than on fixed delays, except where a TV highlight delay is driven through the
 * test clock.
 */
package com.md.iptv

import android.app.Application
import android.os.Looper
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.requestFocus
import androidx.media3.common.Player
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.test.StandardTestDispatcher
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.net.InetAddress

/** Live TV, favourites, the guides (phone and TV) and the parental PIN. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp")
class LiveTest {
    // The screens' effects run on the test thread, as on the main thread in the app: after an IO
    // call they touch the player, which takes only its own thread.
    @get:Rule val rule = createComposeRule(StandardTestDispatcher())
    /**
     * A getter, so each use gets the application of the test now running.
     */
    private val ctx get() = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Only tests that call xtream() start a server; stopServer() shuts it when there is one.
     */
    private var server: MockWebServer? = null
    /**
     * Seconds, the unit prog() writes into its timestamps.
     */
    private val now = System.currentTimeMillis() / 1000
    /**
     * Each guide request lowers this, even past zero, and is failed with 500 while it was above
     * zero. So after setting it to 1, reading 0 means exactly one guide request has been made.
     */
    private var guideFails = 0
    // A Stalker portal that cannot be reached, so its channels' addresses cannot be resolved.
    private val gone = Portal("p2", "Gone", "stalker", "http://127.0.0.1:1", mac = "00:1A:79:00:00:01")
    /**
     * Belongs to the unreachable portal p2, so choosing it cannot produce a playable address.
     */
    private val deadEnd = Item("p2|9", "Dead End", "", "News", "ffrt http://x/9", "live", "p2")
    /** The main player's state, once the main looper has handed on what the player's thread posted. */
    private fun state(): Int { shadowOf(Looper.getMainLooper()).idle(); return Players.main(ctx).playbackState }

    @Before fun closeTheLock() {
        // AdultLock is global; closing it here keeps an unlock from an earlier test from opening
        // adult groups.
        AdultLock.lock()
        // The main player lives as long as the process; each test has a new application, so drop
        // the one an earlier test made.
        Players::class.java.getDeclaredField("mainPlayer").apply { isAccessible = true }.set(null, null)
    }
    @After fun stopServer() { server?.shutdown() }

    /**
     * The key is "p1" plus the id, and the stream points at port 1 on loopback, where nothing
     * answers, unless a test copies in the mock server's address.
     */
    private fun ch(id: String, name: String, group: String, archive: Int = 0, adult: Boolean = false) =
        Item("p1$id", name, "", group, "http://127.0.0.1:1/live/u/pw/$id", "live", "p1",
            epgId = id, archiveDays = archive, adult = adult)

    private fun b64(s: String) = java.util.Base64.getEncoder().encodeToString(s.toByteArray())
    /**
     * Titles go out base64-encoded, timestamps as quoted seconds and has_archive as a bare number.
     */
    private fun prog(title: String, from: Long, to: Long, archive: Int = 0) =
        """{"title":"${b64(title)}","start_timestamp":"$from","stop_timestamp":"$to","has_archive":$archive}"""

    /** An Xtream provider on 127.0.0.1 answering player_api.php by its action. */
    private fun xtream(progs: List<String> = emptyList(), cats: String = "[]", streams: String = "[]"): Portal {
        val s = MockWebServer()
        s.dispatcher = object : Dispatcher() {
            // Holding stream requests open without a reply leaves the player buffering, a state
            // the tests wait for.
            override fun dispatch(request: RecordedRequest) = if (request.path!!.startsWith("/live/"))
                MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE)        // a stream that keeps buffering
            else if (request.requestUrl?.queryParameter("action") == "get_simple_data_table" && guideFails-- > 0)
                MockResponse().setResponseCode(500)
            else MockResponse().setBody(
                when (request.requestUrl?.queryParameter("action")) {
                    "get_simple_data_table" -> """{"epg_listings":[${progs.joinToString(",")}]}"""
                    "get_live_categories" -> cats
                    "get_live_streams" -> streams
                    else -> "[]"
                })
        }
        // Loopback with port 0: the OS picks a free port, read back through s.port below.
        s.start(InetAddress.getByName("127.0.0.1"), 0)
        // Kept so stopServer() shuts it after the test.
        server = s
        // Uses id "p1", the portal that ch() channels belong to, so their guide and stream calls
        // go to this server.
        return Portal("p1", "Mine", "xtream", "http://127.0.0.1:${s.port}", "u", "pw", fp = "f")
    }

    /**
     * Vertical position in the root, used to compare where two rows sit.
     */
    private fun top(text: String) = rule.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top
    /**
     * Matches by substring, since guide rows put times or labels around programme titles.
     */
    private fun waitFor(text: String) = rule.waitUntil(5000) {
        rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }
    /**
     * Limits a match to nodes inside an open dialog, so the same text on the screen behind is not
     * picked up.
     */
    private fun inDialog(m: SemanticsMatcher) = m and hasAnyAncestor(isDialog())

    // 1
    @Test fun liveListFiltersByChipAndSearchAndOpensTheChannel() {
        // Previews off, so clicking a channel opens it instead of playing it inline.
        val st = AppState(ctx); st.choosePreviews(false)
        st.live = listOf(ch("11", "BBC One", "News"), ch("12", "Sky Sports", "Sport"),
            ch("13", "Cartoons", "Kids"), ch("14", "Night", "Adult XXX"), ch("15", "Flagged", "Films", adult = true))
        st.togglePin("live", "Sport"); st.toggleHide("live", "Kids")
        var opened: Item? = null
        rule.setContent { Column { LiveScreen(st) { opened = it } } }

        // A hidden group, a group named as adult and a channel flagged adult are all left out
        // while the lock is closed.
        for (gone in listOf("Cartoons", "Night", "Flagged")) rule.onNodeWithText(gone).assertDoesNotExist()
        // The pinned group's channel sorts above the others.
        assertTrue(top("Sky Sports") < top("BBC One"))
        // The first node with this exact text is the group chip.
        rule.onAllNodesWithText("Sport")[0].performClick()
        rule.onNodeWithText("BBC One").assertDoesNotExist()
        rule.onNodeWithText("All").performClick()
        // The only text field is the search box; the query is matched regardless of case.
        rule.onAllNodes(hasSetTextAction())[0].performTextInput("bbc")
        rule.onNodeWithText("Sky Sports").assertDoesNotExist()
        rule.onNodeWithText("BBC One").performClick()
        assertEquals("BBC One", opened?.name)
    }

    // 4 (on Robolectric's default screen: with a width and height set, a Compose dialog that holds
    // a text field never gets idle under Robolectric, even a bare one)
    @Config(qualifiers = "port")
    @Test fun categoryManagerSearchesPinsMovesHidesAndPicksAndKeepsItAll() {
        val st = AppState(ctx); st.choosePreviews(false)
        st.live = listOf(ch("11", "BBC One", "News"), ch("12", "Sky Sports", "Sport"), ch("13", "Cartoons", "Kids"))
        rule.setContent { Column { LiveScreen(st) {} } }
        // The label counts the groups in the channel list.
        rule.onNodeWithText("Categories (3)").performClick()
        // Finds a row's icon by its description, inside the dialog and under the row that shows
        // the group name.
        fun row(name: String, icon: String) = rule.onNode(inDialog(hasContentDescription(icon)) and
            hasAnyAncestor(hasText(name)))

        rule.onNode(inDialog(hasSetTextAction())).performTextInput("sp")
        rule.onNode(inDialog(hasText("News"))).assertDoesNotExist()
        rule.onNode(inDialog(hasSetTextAction())).performTextClearance()
        row("Sport", "Pin").performClick(); row("News", "Pin").performClick()
        // Moving up reorders the pins, so News now comes before Sport.
        row("News", "Move up").performClick()
        assertEquals(listOf("News", "Sport"), st.pins("live"))
        row("Sport", "Unpin").performClick()
        row("Kids", "Hide").performClick(); row("Sport", "Hide").performClick(); row("Sport", "Unhide").performClick()
        // Fresh AppStates show that each pin, move, hide and unhide is stored at once, and that
        // unhiding undoes a hide.
        assertEquals(setOf("Kids"), AppState(ctx).hidden("live"))
        assertEquals(listOf("News"), AppState(ctx).pins("live"))

        // Picking a group closes the dialog and filters the list to that group.
        rule.onNode(inDialog(hasText("Sport"))).performClick()
        rule.onNode(isDialog()).assertDoesNotExist()
        rule.onNodeWithText("Sky Sports").assertExists()
        rule.onNodeWithText("BBC One").assertDoesNotExist()
    }

    // 2
    @Test fun livePreviewPlaysThePickedChannelAndListsWhatsNext() {
        // One programme running now and one after it, both served by the mock guide.
        val p = xtream(listOf(prog("Evening News", now - 600, now + 1200), prog("Late Film", now + 1200, now + 5000)))
        val st = AppState(ctx); st.savePortals(listOf(p, gone))
        val c = ch("21", "BBC One", "News").copy(url = "${p.url}/live/u/pw/21")
        st.live = listOf(c, deadEnd)
        var opened: Item? = null
        rule.setContent { Column { LiveScreen(st) { opened = it } } }

        rule.onNodeWithText("Tap a channel to preview it here").assertExists()
        // Fails the first guide request the preview makes.
        guideFails = 1
        rule.onNodeWithText("BBC One").performClick()
        // Waits for the stream to be buffering and for exactly one guide request to have been
        // made.
        rule.waitUntil(5000) { state() == Player.STATE_BUFFERING && guideFails == 0 }
        // A channel that cannot be resolved stops the preview; the guide's failure was not kept.
        rule.onNodeWithText("Dead End").performClick()
        // The player drops to idle rather than keeping the last channel.
        rule.waitUntil(5000) { state() == Player.STATE_IDLE }
        // Choosing the first channel again fetches the guide anew and this time it succeeds.
        rule.onNodeWithText("BBC One").performClick()
        waitFor("Late Film")
        rule.onNodeWithText("Evening News", substring = true).assertExists()
        // A click with previews on only previews; the callback fires only from "Full screen".
        assertEquals(null, opened)
        rule.onNodeWithContentDescription("Full screen").performClick()
        assertEquals(c, opened)
    }

    // 3
    @Test fun heartAddsAFavouriteThatTheFavListShowsAfterANewAppState() {
        // Points at port 1, where nothing answers.
        val st = AppState(ctx); st.savePortals(listOf(Portal("p1", "Mine", "xtream", "http://127.0.0.1:1", fp = "f")))
        st.choosePreviews(false)
        st.live = listOf(ch("31", "BBC One", "News"), ch("32", "Sky Sports", "Sport"))
        // Setting this swaps the live screen for the favourites Browser on a new AppState.
        var again by mutableStateOf<AppState?>(null)
        rule.setContent { Column { again.let { a -> if (a == null) LiveScreen(st) {} else Browser(a, a.favorites(), "fav") {} } } }

        rule.onNode(hasContentDescription("Favorite") and hasAnyAncestor(hasText("Sky Sports"))).performClick()
        // runOnIdle lets the heart click settle before the new AppState reads storage.
        rule.runOnIdle { again = AppState(ctx) }
        rule.onNodeWithText("Sky Sports").assertExists()
        rule.onNodeWithText("BBC One").assertDoesNotExist()
    }

    // 5
    @Test fun tvLayoutWorksWithTheRemote() {
        // The provider lists four channels, one more than the starting list holds.
        val streams = """[{"stream_id":51,"name":"BBC One","category_id":"1"},{"stream_id":52,"name":"CNN","category_id":"1"},""" +
            """{"stream_id":53,"name":"Sky Sports","category_id":"2"},{"stream_id":54,"name":"Euro Sport","category_id":"2"}]"""
        val p = xtream(cats = """[{"category_id":"1","category_name":"News"},{"category_id":"2","category_name":"Sport"}]""", streams = streams)
        val st = AppState(ctx); st.savePortals(listOf(p)); st.choosePreviews(false)
        st.live = listOf(ch("51", "BBC One", "News"), ch("52", "CNN", "News"), ch("53", "Sky Sports", "Sport"))
        var opened: Pair<Item, List<Item>>? = null
        rule.setContent { TvLiveScreen(st, st.live, "live") { i, l -> opened = i to l } }

        // "↻" reloads the channels from the provider, which brings in the fourth.
        rule.onNodeWithText("↻").performClick()
        waitFor("Euro Sport")
        // Holding OK on a category pins it; the click that the release would make is swallowed.
        rule.onNodeWithText("Sport").requestFocus().performKeyInput {
            // A 700 ms hold counts as a long press.
            keyDown(Key.DirectionCenter); advanceEventTime(700); keyUp(Key.DirectionCenter)
        }
        assertEquals(listOf("Sport"), st.pins("live"))
        // The count comes from the reloaded list.
        rule.onNodeWithText("All channels  (4)").assertExists()
        // The first "News" node is the category entry; choosing it filters out Sport's channels.
        rule.onAllNodesWithText("News")[0].requestFocus().performKeyInput { pressKey(Key.DirectionCenter) }
        rule.onNodeWithText("Sky Sports").assertDoesNotExist()
        // The highlighted channel also shows in the right panel, so the row is the first node.
        rule.onAllNodesWithText("BBC One")[0].requestFocus().performKeyInput { pressKey(Key.DirectionDown) }
        // OK on the highlighted channel opens it together with the list it was shown in.
        rule.onAllNodesWithText("CNN")[0].performKeyInput { pressKey(Key.DirectionCenter) }
        assertEquals("CNN", opened?.first?.name)
        assertEquals(listOf("BBC One", "CNN"), opened?.second?.map { it.name })

        // "⌕" opens the search dialog.
        rule.onNodeWithText("⌕").performClick()
        rule.onNode(inDialog(hasSetTextAction())).performTextReplacement("bbc")
        rule.onNode(inDialog(hasText("OK"))).performClick()
        // The header joins the category, the query in quotes and the number of matches.
        rule.onNodeWithText("News  |  \"bbc\"  (1)").assertExists()
    }

    @Test fun tvPreviewStopsWhenTheNextChannelCannotBeResolved() {
        val p = xtream()
        val st = AppState(ctx); st.savePortals(listOf(p, gone))
        st.live = listOf(ch("55", "BBC One", "News").copy(url = "${p.url}/live/u/pw/55"), deadEnd)
        rule.setContent { TvLiveScreen(st, st.live, "live") { _, _ -> } }

        // Each highlight waits 1.5 s before its preview loads.
        rule.onAllNodesWithText("BBC One")[0].requestFocus()
        // Moves the test clock past the 1.5 s highlight delay, so the preview loads without real
        // waiting.
        rule.mainClock.advanceTimeBy(1600)
        rule.waitUntil(5000) { state() == Player.STATE_BUFFERING }
        rule.onAllNodesWithText("Dead End")[0].requestFocus()
        rule.mainClock.advanceTimeBy(1600)
        // As on the phone screen, the player goes idle instead of keeping the earlier channel.
        rule.waitUntil(5000) { state() == Player.STATE_IDLE }
    }

    // 6
    @Test fun tvChannelPickerShowsFavouritesThenGroupsAndPicks() {
        val st = AppState(ctx)
        st.live = listOf(ch("61", "BBC One", "News"), ch("62", "CNN", "News"), ch("63", "Sky Sports", "Sport"),
            ch("64", "Night", "Adult XXX"))
        // Makes the second channel the only favourite.
        st.toggleFav(st.live[1])
        var picked: Item? = null
        rule.setContent { TvChannelPicker(st, {}) { picked = it } }

        // The picker opens on favourites, so only that channel shows and the adult group is not
        // listed.
        rule.onNodeWithText("CNN").assertExists()
        rule.onNodeWithText("BBC One").assertDoesNotExist()
        rule.onNodeWithText("Adult XXX").assertDoesNotExist()
        // Choosing a group replaces the favourites with that group's channels.
        rule.onNodeWithText("Sport").performClick()
        rule.onNodeWithText("CNN").assertDoesNotExist()
        rule.onNodeWithText("Sky Sports").performClick()
        assertEquals("Sky Sports", picked?.name)
    }

    // 7
    @Test fun phoneGuideShowsProgrammesAndOffersLiveReplayOrChannel() {
        // One past programme with an archive flag, one running now and one still to come.
        val p = xtream(listOf(prog("Old Show", now - 1500, now - 120, archive = 1), prog("Now Show", now - 120, now + 1800),
            prog("Next Show", now + 1800, now + 3600)))
        val st = AppState(ctx); st.savePortals(listOf(p))
        val c = ch("71", "BBC One", "News", archive = 3)
        // The guide lists only favourite channels, so the second channel is not shown.
        st.live = listOf(c, ch("72", "CNN", "News")); st.toggleFav(c)
        val opened = ArrayList<Pair<Item, Prog?>>()
        rule.setContent { Column { Guide(st) { i, pr -> opened += i to pr } } }

        waitFor("Now Show")
        rule.onNodeWithText("CNN").assertDoesNotExist()
        rule.onNodeWithText("Now Show").performClick()
        // Each programme row opens a choice: "Watch live" for the current one, "Replay" for a past
        // one with an archive, "Watch channel" for a future one.
        rule.onNodeWithText("Watch live").performClick()
        rule.onNodeWithText("Old Show").performClick()
        rule.onNodeWithText("Replay").performClick()
        rule.onNodeWithText("Next Show").performClick()
        rule.onNodeWithText("Watch channel").performClick()
        // Watching live or the channel passes no programme; only the replay passes the one chosen.
        assertEquals(listOf(null, "Old Show", null), opened.map { it.second?.title })
        assertTrue(opened.all { it.first == c })
    }

    // 8
    @Test fun tvGuideShowsNowNextProgressAndTheSchedule() {
        // Started 900 s ago and ends in 900 s, so the bar should stand at about half.
        val p = xtream(listOf(prog("Now Show", now - 900, now + 900), prog("Next Show", now + 900, now + 2700)))
        val st = AppState(ctx); st.savePortals(listOf(p))
        val c = ch("81", "BBC One", "News")
        st.live = listOf(c); st.toggleFav(c)
        var opened: Item? = null
        rule.setContent { TvGuideScreen(st) { i, _ -> opened = i } }

        waitFor("Next Show")
        rule.onNodeWithText("  Now Show", substring = true).assertExists()
        val bar = rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo)).fetchSemanticsNode()
        // Allows 0.05 for the seconds that pass between building the data and drawing the bar.
        assertEquals(0.5f, bar.config[SemanticsProperties.ProgressBarRangeInfo].current, 0.05f)
        rule.onAllNodesWithText("BBC One")[0].requestFocus()
        // Focusing a channel shows its now-playing detail.
        rule.onNodeWithText("NOW", substring = true).assertExists()
        rule.onAllNodesWithText("BBC One")[0].performClick()
        assertEquals(c, opened)
    }

    // 9
    @Test fun adultCategoryAsksForThePinAndLocksAfterThreeWrongTries() {
        val st = AppState(ctx); st.choosePreviews(false)
        st.live = listOf(ch("91", "BBC One", "News"), ch("92", "Night", "Adult XXX"))
        // Pinning the adult group puts its chip on screen; its channels stay hidden until the PIN
        // is entered.
        st.togglePin("live", "Adult XXX")
        rule.setContent { Column { LiveScreen(st) {} } }
        // Enters each digit by clicking the key with that text inside the PIN dialog.
        fun pin(code: String) = code.forEach { d -> rule.onNode(inDialog(hasText("$d"))).performClick() }

        rule.onNodeWithText("Night").assertDoesNotExist()
        rule.onNodeWithText("Adult XXX").performClick()
        rule.onNodeWithText("Enter PIN").assertExists()
        // With no PIN stored yet, this code opens the lock.
        pin("6969")
        rule.onNodeWithText("Night").assertExists()
        assertTrue(AdultLock.open)

        // A PIN that Settings stored (MorePagesTest types one there) takes the old one's place.
        Store.putStr(ctx, "adult_pin", "4321")
        // Relocks on the UI thread once it is idle, so the screen sees the change before the next
        // clicks.
        rule.runOnIdle { AdultLock.lock() }
        rule.onNodeWithText("All").performClick()
        rule.onNodeWithText("Adult XXX").performClick()
        pin("6969")
        // Once a PIN is stored, the earlier code is refused.
        rule.onNodeWithText("Wrong PIN").assertExists()
        pin("4321")
        rule.onNodeWithText("Night").assertExists()

        rule.runOnIdle { AdultLock.lock() }
        rule.onNodeWithText("All").performClick()
        rule.onNodeWithText("Adult XXX").performClick()
        pin("1111")
        rule.onNodeWithText("Wrong PIN").assertExists()
        pin("2222"); pin("3333")
        // Three wrong codes in a row lock the dialog out.
        rule.onNodeWithText("Too many tries", substring = true).assertExists()
        pin("4321")
        // While locked out, even the stored PIN leaves the lock closed.
        assertEquals(false, AdultLock.open)
        rule.onNodeWithText("Night").assertDoesNotExist()
    }
}
