/*
 * Drives the More pages (Setup with its portal and proxy dialogs, Settings, global search) and the
 * update dialog through Compose UI tests on Robolectric, with local MockWebServer instances acting
 * as providers, a proxy and an update host. Each server made by server() is kept in servers and
 * shut down after every test, so a test can start as many as it needs. The xtream and stalker
 * answers match substrings of the request line, so one server can serve every call a provider
 * makes. Several checks build a fresh AppState(ctx) to show that a change reached storage and was
 * not only held in memory.
 */
package com.md.iptv

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.core.app.ActivityOptionsCompat
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.net.InetAddress
import java.net.Proxy
import java.net.URI
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The pages under More (Setup, proxy, Settings, Search) and the update check. */
@RunWith(RobolectricTestRunner::class)
class MorePagesTest {
    @get:Rule val rule = createComposeRule()
    /**
     * A getter, so each use asks ApplicationProvider afresh instead of keeping one reference.
     */
    private val ctx get() = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Every server started through server(), so stop() can shut all of them down.
     */
    private val servers = ArrayList<MockWebServer>()

    private fun server(answer: (RecordedRequest) -> MockResponse) = MockWebServer().also {
        it.dispatcher = object : Dispatcher() { override fun dispatch(request: RecordedRequest) = answer(request) }
        it.start(InetAddress.getByName("127.0.0.1"), 0); servers += it
    }

    /** An Xtream provider: two live channels (one in an adult group) and one movie. */
    private fun xtream(r: RecordedRequest): MockResponse = MockResponse().setBody(r.requestLine.let { l -> when {
        "get_live_categories" in l -> """[{"category_id":"1","category_name":"News"},{"category_id":"2","category_name":"Adult"}]"""
        "get_live_streams" in l -> """[{"stream_id":7,"name":"Channel Seven","category_id":"1"},{"stream_id":8,"name":"Seven Nights","category_id":"2"}]"""
        "get_vod_categories" in l -> """[{"category_id":"3","category_name":"Films"}]"""
        "get_vod_streams" in l -> """[{"stream_id":9,"name":"Seven Samurai","category_id":"3","container_extension":"mkv"}]"""
        else -> "[]"
    } })

    /** A Stalker portal under /c/: handshake token (under the key the app reads), one channel. */
    private fun stalker(r: RecordedRequest): MockResponse = MockResponse().setBody(r.requestLine.let { l -> when {
        "action=handshake" in l -> """{"":{"token":"tok"}}"""
        "get_genres" in l -> """{"js":[{"id":"1","title":"News"}]}"""
        "get_ordered_list" in l && "p=1&" in l -> """{"js":{"data":[{"id":"5","name":"Channel Five","cmd":"ffrt http://x/5","tv_genre_id":"1"}]}}"""
        "get_ordered_list" in l -> """{"js":{"data":[]}}"""
        else -> """{"js":{}}"""
    } })

    /**
     * True when at least one node's text matches; unlike onNodeWithText it fails on neither zero
     * nor several matches, which suits polling inside waitUntil.
     */
    private fun shown(text: String, substring: Boolean = false) =
        rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()

    /**
     * Runs after each test, failed ones included, so no server keeps its port open into the next
     * test.
     */
    @After fun stop() { servers.forEach { it.shutdown() } }

    /**
     * Walks a Stalker portal through validation, save, edit and remove, then checks that an
     * out-of-range proxy port is refused.
     */
    @Test fun setupAddsEditsAndRemovesAStalkerPortal() {
        val portal = server(::stalker)
        val st = AppState(ctx); var reloads = 0
        // The callback counts its calls and launches reload in the composition's scope, so the
        // channel list fills asynchronously and the test polls for it.
        rule.setContent { val scope = rememberCoroutineScope(); SetupScreen(st) { reloads++; scope.launch { st.reload() } } }
        rule.onNodeWithText("Add portal").performClick()
        rule.onNodeWithText("Stalker").performClick()
        rule.onNodeWithText("Save").performClick()
        // Saving with an empty address shows this error and stores nothing.
        rule.onNodeWithText("Type the portal's address.").assertExists()
        assertTrue(st.portals.isEmpty())
        rule.onNodeWithText("Name").performTextInput("Home")
        rule.onNodeWithText("Address").performTextInput(" 127.0.0.1:${portal.port}/c/ ")
        // Dashes, spaces and lowercase are expected to come out in the colon-separated uppercase
        // form 00:1A:79:AB:CD:EF.
        rule.onNodeWithText("MAC address").performTextInput("00-1a-79 ab cd ef")
        rule.onNodeWithText("Save").performClick()
        val url = "http://127.0.0.1:${portal.port}/c/"; val mac = "00:1A:79:AB:CD:EF"
        // Id and fingerprint come from the Favs helpers applied to the normalised url and mac, so
        // the expectation follows however those helpers derive them.
        val stored = Portal(Favs.stableId(url, mac), "Home", "stalker", url, mac = mac, fp = Favs.fingerprint(url, mac))
        // A new AppState reads from storage, which shows the portal was persisted and not only
        // kept in st.
        assertEquals(listOf(stored), AppState(ctx).portals)
        rule.waitUntil(10_000) { st.live.isNotEmpty() }
        assertEquals(listOf("Channel Five"), st.live.map { it.name })
        // takeRequest returns the first request the portal received; it must carry the MAC in its
        // Cookie header, next to fixed language and timezone values.
        assertEquals("mac=$mac; stb_lang=en; timezone=GMT", portal.takeRequest().getHeader("Cookie"))

        rule.onNodeWithText("Edit").performClick()
        rule.onNodeWithText("Name").performTextClearance()
        rule.onNodeWithText("Name").performTextInput("Living room")
        rule.onNodeWithText("Save").performClick()
        // Editing keeps the id and fingerprint and replaces only the name.
        assertEquals(listOf(stored.copy(name = "Living room")), st.portals)

        rule.onNodeWithText("Remove").performClick()
        assertTrue(AppState(ctx).portals.isEmpty())
        // One callback per change: add, edit and remove make 3.
        assertEquals(3, reloads)
        rule.waitUntil(10_000) { st.live.isEmpty() }

        rule.onNodeWithText("Proxy: Off").performClick()
        rule.onNodeWithText("HTTP").performClick()
        rule.onNodeWithText("Host").performTextInput("proxy.lan")
        // 70000 is above 65535, so validation rejects it and nothing is written to the proxy
        // setting.
        rule.onNodeWithText("Port").performTextInput("70000")
        rule.onNodeWithText("Save").performClick()
        rule.onNodeWithText("The port must be a number from 1 to 65535.").assertExists()
        assertEquals("", Store.str(ctx, "proxy"))
    }

    /**
     * Sends provider traffic through a local HTTP proxy, then switches it off. provider.test is a
     * reserved .test name, so the reload only gets data because the proxy server receives the
     * request and answers with the xtream data.
     */
    @Test fun httpProxyCarriesProviderRequestsAndOffGoesDirect() {
        val proxy = server(::xtream) // the proxy answers as the provider it stands before
        val st = AppState(ctx)
        st.savePortals(listOf(Portal("x1", "Far", "xtream", "http://provider.test", "u", "p")))
        rule.setContent { SetupScreen(st) {} }
        rule.onNodeWithText("Proxy: Off").performClick()
        rule.onNodeWithText("HTTP").performClick()
        rule.onNodeWithText("Host").performTextInput("127.0.0.1")
        rule.onNodeWithText("Port").performTextInput("${proxy.port}")
        rule.onNodeWithText("Save").performClick()
        rule.onNodeWithText("Proxy: HTTP 127.0.0.1:${proxy.port}").assertExists()
        // reload(true) is awaited here, so the assertions below see its result with no polling.
        runBlocking { st.reload(true) }
        assertEquals(listOf("Channel Seven", "Seven Nights"), st.live.map { it.name })
        // A request sent to an HTTP proxy carries the absolute URL in its request line, which
        // shows the call went through the proxy rather than straight to the host.
        assertTrue(proxy.takeRequest().requestLine.startsWith("GET http://provider.test/player_api.php?username=u&password=p"))

        rule.onNodeWithText("Proxy: HTTP 127.0.0.1:${proxy.port}").performClick()
        rule.onNodeWithText("Off").performClick()
        rule.onNodeWithText("Save").performClick()
        rule.onNodeWithText("Proxy: Off").assertExists()
        // With the proxy off, the shared selector gives a direct connection for the provider
        // address.
        assertEquals(listOf(Proxy.NO_PROXY), NetProxy.selector.select(URI("http://provider.test/")))
    }

    /**
     * Checks that Settings toggles persist, that the adult PIN can only be changed while unlocked,
     * that favourites make a round trip through a document, and that the terms dialog stacks its
     * texts top to bottom.
     */
    @Test fun settingsPersistAndFavouritesGoToAFileAndBack() {
        val backup = File(ctx.cacheDir, "favs.json")
        // stand in for the system's document picker and its provider: every pick is the backup file
        val doc = Uri.parse("content://docs.test/favs.json")
        // Writes to and reads from doc both go to the same cache file, so a restore reads exactly
        // what the backup wrote.
        shadowOf(ctx.contentResolver).registerOutputStreamSupplier(doc) { backup.outputStream() }
        shadowOf(ctx.contentResolver).registerInputStreamSupplier(doc) { backup.inputStream() }
        // Every launch, create or open, is answered at once with doc, so no picker screen is
        // involved.
        val registry = object : ActivityResultRegistry() {
            override fun <I, O> onLaunch(requestCode: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
                dispatchResult(requestCode, doc)
            }
        }
        val st = AppState(ctx)
        st.savePortals(listOf(Portal("p1", "Mine", "xtream", "http://127.0.0.1:1", "u", "pw")))
        // Its key p1|7 is what toggleFav puts into favs, and it is compared again after the
        // restore.
        val item = Item("p1|7", "News 24", "", "News", "http://127.0.0.1:1/live/7", "live", "p1")
        st.toggleFav(item)
        rule.setContent {
            CompositionLocalProvider(LocalActivityResultRegistryOwner provides object : ActivityResultRegistryOwner {
                override val activityResultRegistry = registry
            }) { SettingsScreen(st) }
        }
        // The results expected below: tvMode and casting on, previews off, fit mode Zoom.
        rule.onNodeWithText("TV").performClick()
        rule.onNodeWithText("Channel previews").performClick()
        rule.onNodeWithText("Cast to a TV").performClick()
        rule.onNodeWithText("Zoom").performClick()
        assertTrue(st.tvMode)
        // A fresh AppState shows the toggles were stored and not only held in st.
        val again = AppState(ctx)
        assertTrue(again.tvMode); assertFalse(again.previews); assertTrue(again.casting)
        // FitMode.load takes a reader of (key, default), backed here by Store, so the mode comes
        // from storage.
        assertEquals(FitMode.ZOOM, FitMode.load { k, d -> Store.str(ctx, k, d) })
        // The adult PIN is changed only while the adult section is open.
        rule.onNodeWithText("Adult PIN (4 digits)").assertDoesNotExist()
        // Opening the lock directly brings the PIN field into the settings list; lock() closes it
        // again before the stored PIN is read.
        AdultLock.open = true
        // The set-text action selects the editable field that carries this label.
        rule.onNode(hasSetTextAction() and hasText("Adult PIN (4 digits)")).performScrollTo().performTextReplacement("4321")
        AdultLock.lock()
        assertEquals("4321", AdultLock.pin(ctx))

        rule.onNodeWithText("Back up favourites").performScrollTo().performClick()
        // Each poll idles the main looper, so work posted to it, the toast included, gets to run.
        rule.waitUntil(5_000) { shadowOf(Looper.getMainLooper()).idle(); ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Favorites saved", ShadowToast.getTextOfLatestToast())
        assertTrue(backup.readText().contains("News 24"))
        // Toggling the same item again removes it, so the restore below has something to bring
        // back.
        st.toggleFav(item)
        assertTrue(st.favs.isEmpty())
        rule.onNodeWithText("Restore favourites").performScrollTo().performClick()
        // Waits for the exact count message: one channel and no categories.
        rule.waitUntil(5_000) { shadowOf(Looper.getMainLooper()).idle(); ShadowToast.getTextOfLatestToast() == "Loaded 1 favorite channels and 0 favorite categories" }
        assertEquals(setOf(item.key), st.favs)

        // The terms card reopens the terms in a dialog, each text below the one before it.
        rule.onNodeWithText("Tap to read them again", substring = true).performScrollTo().performClick()
        // Only nodes inside a dialog match, so the card's own text is never picked.
        fun inDialog(text: String) = rule.onNode(hasAnyAncestor(isDialog()) and hasText(text, substring = true))
            .fetchSemanticsNode().boundsInRoot
        // The notice must start at or below the bottom edge of the title, so the two do not
        // overlap.
        assertTrue(inDialog("Please read this notice").top >= inDialog("Terms of Use and Disclaimer").bottom)
    }

    /**
     * Searches a loaded Xtream provider for "seven": the live channel and the movie match, the
     * channel in the Adult group stays hidden until AdultLock opens, and a click plays the movie's
     * built address.
     */
    @Test fun searchFindsChannelsAndMoviesHidesAdultWhileLockedAndPlays() {
        val provider = server(::xtream)
        val st = AppState(ctx)
        st.savePortals(listOf(Portal("x1", "Mine", "xtream", "http://127.0.0.1:${provider.port}", "u", "p")))
        runBlocking { st.reload(true) }
        var played: Play? = null
        rule.setContent { GlobalSearchSection(st) { played = it } }
        rule.onNode(hasSetTextAction()).performTextInput("seven")
        rule.onNodeWithText("Search").performClick()
        rule.onNodeWithText("Channel Seven").assertExists()
        rule.onNodeWithText("Seven Samurai").assertExists()
        rule.onNodeWithText("Seven Nights").assertDoesNotExist()
        AdultLock.open = true
        // No new search runs here, so the shown results react to AdultLock.open on their own.
        rule.onNodeWithText("Seven Nights").assertExists()
        AdultLock.lock()
        rule.onNodeWithText("Seven Samurai").performClick()
        // The expected address is /movie/user/password/stream id.container, built here from stream
        // 9 and its mkv extension.
        assertEquals("http://127.0.0.1:${provider.port}/movie/u/p/9.mkv", played?.item?.url)
    }

    /**
     * Drives the update flow: a newer version shows its notes, install downloads the APK with
     * progress and starts an installer intent, Later hides the dialog, and a check that returns
     * the installed version reports no update.
     */
    @Test fun updateShowsNotesInstallsWithProgressLaterDismissesSameVersionIsNoUpdate() {
        // 200,000 bytes in a repeating pattern, so the downloaded copy can be compared byte for
        // byte.
        val apk = ByteArray(200_000) { it.toByte() }
        // A var, so the same server answers 1.0 on the second check.
        var version = "9.9"
        val upd = server { r ->
            if (r.path!!.endsWith("/update.json"))
                MockResponse().setBody("""{"version":"$version","notes":"Faster guide","apk":"/files/md-iptv-$version.apk"}""")
            else MockResponse().setBody(Buffer().write(apk)).throttleBody(10_000, 100, TimeUnit.MILLISECONDS)
        }
        // Points the updater at this server's update.json.
        Store.putStr(ctx, "update_url", upd.url("/iptv/update.json").toString())
        // Updater keeps its state in shared fields, so they are reset before this test.
        Updater.found = null; Updater.dismissed = false; Updater.status = ""
        // Nothing is clicked before the wait, so a check must start by itself once these are
        // composed.
        rule.setContent { SettingsScreen(AppState(ctx)); UpdateDialog() }
        rule.waitUntil(5_000) { shown("Update available") }
        // The test expects the installed version to read 1.0.
        rule.onNodeWithText("Version 9.9 is ready. You have 1.0.").assertExists()
        rule.onNodeWithText("Faster guide").assertExists()
        // the install button's label is a hidden string: it is the dialog's other button
        rule.onNode(hasAnyAncestor(isDialog()) and hasClickAction() and !hasText("Later")).performClick()
        rule.waitUntil(10_000) { shown("Downloading", substring = true) }
        // The wait ends once Updater.progress falls below zero, which the test treats as the end
        // of the download.
        rule.waitUntil(20_000) { Updater.progress < 0f }
        // Installing is expected as an ACTION_VIEW intent on a content URI of the app's file
        // provider, pointing at updates/update.apk in the cache.
        val started = shadowOf(ctx).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("application/vnd.android.package-archive", started.type)
        assertEquals("content://com.md.iptv.files/updates/update.apk", started.data.toString())
        assertArrayEquals(apk, File(ctx.cacheDir, "updates/update.apk").readBytes())

        rule.onNodeWithText("Later").performClick()
        rule.onNodeWithText("Update available").assertDoesNotExist()
        // The next check finds the installed version, which must not count as newer, so
        // Updater.found is cleared.
        version = "1.0"
        rule.onNodeWithText("Check for updates").performScrollTo().performClick()
        rule.waitUntil(5_000) { shown("You have the latest version.") }
        assertNull(Updater.found)
    }

    /**
     * Pure rules checked without any UI.
     */
    @Test fun rulesTheJobsRestOn() {
        // update versions compare numerically
        assertTrue(Updater.newer("1.10", "1.9")); assertFalse(Updater.newer("1.0", "1.0")); assertTrue(Updater.newer("1.0.1", "1"))
        // proxy checks, in order
        assertNull(NetProxy.problem("off", "", ""))
        // Host comes before port: a blank host, here a single space, fails even with a valid port,
        // and a port that is not a number fails once the host is set.
        assertEquals("Type the proxy's address.", NetProxy.problem("http", " ", "8080"))
        assertEquals("Type the proxy's port (a number such as 8080 or 1080).", NetProxy.problem("socks", "h", "x"))
        assertNull(NetProxy.problem("socks", "h", "1080"))
        // a local host never goes through the proxy
        assertEquals(Proxy.NO_PROXY, NetProxy.proxyFor("192.168.1.5", ProxyCfg("http", "h", 8080)))
        // A non-local host with a socks config gets a SOCKS proxy.
        assertEquals(Proxy.Type.SOCKS, NetProxy.proxyFor("provider.test", ProxyCfg("socks", "h", 1080)).type())
    }
}
