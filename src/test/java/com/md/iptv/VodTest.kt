package com.md.iptv

import android.os.Looper
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.requestFocus
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.provider.ProviderServer

/** The Video Club (VodScreen with an AppState) against the stand-in provider on 127.0.0.1, whose
 *  data folder is the stand-in's own plus one adult category with one movie. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class VodTest {
    companion object {
        lateinit var server: HttpServer
        @BeforeClass @JvmStatic fun up() {
            val dir = Files.createTempDirectory("vod").toFile()
            File("stubs/provider/data").copyRecursively(dir)
            File(dir, "categories.tsv").appendText("movie\t13\tAdult\n")
            File(dir, "movies.tsv").appendText("107\tAfter Dark\t13\t2015\t5.0\t2022-01-01\t01:30:00\tmp4\tN. One\tJ. Doe\tLate hours.\n")
            server = ProviderServer.start(0, dir)
        }
        @AfterClass @JvmStatic fun down() { server.stop(0) }
        var n = 0
    }

    // The screen's effects run on the test thread, as the app's run on the main thread: the rule's
    // default unconfined dispatcher would go on with the loader on the IO thread that answered it,
    // while the test reads the list. They run as the rule's clock moves, as waitUntil moves it.
    @get:Rule val rule = createComposeRule(StandardTestDispatcher())
    private val ctx get() = ApplicationProvider.getApplicationContext<android.app.Application>()
    private val base get() = "http://127.0.0.1:${server.address.port}"
    // A fresh portal id per test: VodCache and the Stalker sessions live as long as the process.
    private val stalker = Portal("s${++n}", "Box", "stalker", "http://127.0.0.1:${server.address.port}", mac = "00:1A:79:00:00:01")
    private var opened: Item? = null

    @Before fun lock() { AdultLock.lock() }

    private fun screen(st: AppState) = rule.setContent { VodScreen(st) { opened = it } }
    private fun names(st: AppState) = st.vodUi.items.map { it.name }
    private fun list() = rule.onNode(hasScrollToNodeAction() and SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange))
    /** Waits for [what]; running the main looper hands a click's state changes on to the recomposer. */
    private fun until(what: () -> Boolean) = rule.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); what() }
    /** Scrolls the list a step at a time until [name] is in it: a scroll is an effect too, so it runs
     *  as the clock moves, which performScrollToNode does not do. */
    private fun scrollTo(name: String) = until {
        rule.onAllNodesWithText(name).fetchSemanticsNodes().isNotEmpty() ||
            list().performSemanticsAction(SemanticsActions.ScrollBy) { it(0f, 400f) }.let { false }
    }
    private fun stalkerState(vararg pins: String) = AppState(ctx).apply {
        savePortals(listOf(stalker)); pins.forEach { togglePin("vod", it) }
    }

    @Test fun stalkerPhoneCategoriesPagingSearchSortAndAdultPin() {
        val st = stalkerState("Comedy", "Adult")
        screen(st)
        // The first pinned category (not the adult one) opens first, newest first.
        until { names(st) == listOf("Wedding Mixup", "Laugh Track", "Office Party") }
        rule.onNodeWithText("All").assertExists(); rule.onNodeWithText("Adult").assertExists()
        rule.onNodeWithText("A–Z").performClick()
        until { names(st) == listOf("Laugh Track", "Office Party", "Wedding Mixup") }
        // All: three pages of four, the adult title left out while the lock is closed.
        rule.onNodeWithText("All").performClick()
        until { st.vodUi.page == 3 && !st.vodUi.items.isEmpty() }
        assertEquals(listOf("Deep Forest", "Harbour Lights", "Iron Harbour", "Last Signal", "Laugh Track",
            "Night Chase", "Office Party", "Wedding Mixup"), names(st))
        scrollTo("Wedding Mixup")
        rule.onNodeWithText("Wedding Mixup").assertExists()
        // Search is asked of the server.
        rule.onNode(hasSetTextAction()).performTextInput("harbour")
        rule.mainClock.advanceTimeBy(1000)
        until { names(st) == listOf("Harbour Lights", "Iron Harbour") }
        rule.onNode(hasSetTextAction()).performTextClearance()
        rule.mainClock.advanceTimeBy(1000)
        until { names(st).size == 8 }
        // The adult category waits for the PIN.
        rule.onNodeWithText("Adult").performClick()
        rule.onNodeWithText("Enter PIN").assertExists()
        assertNull(st.vodUi.cat)
        "6969".forEach { rule.onNodeWithText(it.toString()).performClick() }
        until { names(st) == listOf("After Dark") }
        assertEquals("Adult", st.vodUi.cat?.title)
    }

    @Test fun movieDetailFavouriteAndPlay() {
        val st = stalkerState()
        screen(st)
        until { names(st).size == 8 }
        rule.onNodeWithText("Wedding Mixup").performClick()
        rule.onNodeWithText("Two weddings, one hall.").assertExists()
        rule.onNodeWithText("Rating 6.8", substring = true).assertExists()
        rule.onNodeWithText("Favorite").performClick()
        rule.onNodeWithText("In favorites").assertExists()
        assertTrue(st.favs.any { it == st.vodUi.selected?.key })
        rule.onNodeWithText("Play").performClick()
        assertEquals("Wedding Mixup", opened?.name)
        val link = runBlocking { st.portal(opened!!.portalId).streamUrl(opened!!) }
        assertTrue(link, link.startsWith("$base/"))
    }

    @Test fun seriesEpisodesListedAndOneHandedToThePlayer() {
        val st = stalkerState()
        screen(st)
        until { names(st).size == 8 }
        scrollTo("Harbour Lights")
        rule.onNodeWithText("Harbour Lights").performClick()
        rule.onNodeWithText("Episodes").performClick()
        val series = opened!!
        assertEquals("series", series.kind)
        // What the player does with a series: its episodes, then one episode's address.
        val eps = mutableStateOf<List<Episode>>(emptyList())
        val err = mutableStateOf<String?>(null)
        runBlocking { coroutineScope { loadEpisodes(stalker, this, mutableStateOf(false), err, series, eps) } }
        assertNull(err.value)
        assertEquals(5, eps.value.size)
        val url = runBlocking { stalkerEpisodeUrl(eps.value[0].url, stalker) }
        assertTrue(url, url.startsWith("$base/series/"))
    }

    @Config(qualifiers = "w1280dp-h720dp")
    @Test fun tvLayoutColumnPinByMenuKeyGridAndDetail() {
        val st = stalkerState("Drama")
        st.chooseLayout("tv")
        screen(st)
        until { names(st) == listOf("Harbour Lights") }
        rule.onNodeWithText("⌕").assertExists(); rule.onNodeWithText("ALL").assertExists()
        rule.onNodeWithText("All").assertDoesNotExist()   // the portal's "*" entry is no category
        // The menu key (a long press on the remote) pins a category.
        rule.onNodeWithText("Action").requestFocus().performKeyInput { pressKey(Key.Menu) }
        rule.waitForIdle()
        assertEquals(listOf("Drama", "Action"), st.pins("vod"))
        rule.onNodeWithText("ALL").performClick()
        until { names(st).size == 8 }
        rule.onNodeWithText("Night Chase").performClick()
        rule.onNodeWithText("Download").assertExists()
        rule.onNodeWithText("A courier races across the city at night.").assertExists()
        rule.onNodeWithText("Play").performClick()
        assertEquals("Night Chase", opened?.name)
    }

    @Test fun xtreamMoviesAndSeriesByCategoryThroughBrowser() {
        val st = AppState(ctx)
        st.savePortals(listOf(Portal("x${++n}", "Mine", "xtream", base, "alice", "secret")))
        st.togglePin("vod", "Drama")
        runBlocking { st.reload() }
        assertNull(st.error); assertEquals(9, st.vod.size)
        // Browser's pieces stand one under another in its host's column.
        rule.setContent { Column { VodScreen(st) { opened = it } } }
        rule.onNodeWithText("Night Chase").assertExists()
        scrollTo("Deep Forest")
        rule.onNodeWithText("After Dark").assertDoesNotExist()
        rule.onAllNodesWithText("Drama")[0].performClick()
        rule.onNodeWithText("Harbour Lights").assertExists()
        rule.onNodeWithText("Night Chase").assertDoesNotExist()
        rule.onNodeWithText("Harbour Lights").performClick()
        assertEquals("series", opened?.kind)
    }
}
