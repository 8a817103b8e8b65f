/*
 * Checks that settings, portals, pins, hidden groups and favourites written through one AppState
 * are read back by a fresh AppState on the same context, which shows they are persisted, not just
 * held in memory. It also covers exporting and reimporting favourites as JSON, how typed MAC
 * addresses and portal addresses are normalised, and how Api.friendly turns raw error text into
 * sentences for the user.
 */
package com.md.iptv

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The foundation: settings, portals and favourites persist through AppState and Store. */
@RunWith(RobolectricTestRunner::class)
class FoundationTest {
    private val ctx get() = ApplicationProvider.getApplicationContext<android.app.Application>()
    private val portal = Portal("p1", "Mine", "xtream", "http://127.0.0.1:1", "u", "pw", fp = "f")
    private val item = Item("p1|7", "News", "", "News", "http://127.0.0.1:1/live/7", "live", "p1")

    @Test fun portalsSettingsAndFavouritesSurviveANewAppState() {
        val st = AppState(ctx)
        st.savePortals(listOf(portal))
        st.chooseLayout("tv"); st.choosePreviews(false)
        st.toggleFav(item); st.togglePin("live", "News"); st.toggleHide("live", "Adult")

        val again = AppState(ctx)
        assertEquals(listOf(portal), again.portals)
        // chooseLayout("tv") is read back as tvMode.
        assertTrue(again.tvMode)
        assertEquals(false, again.previews)
        assertEquals(setOf(item.key), again.favs)
        assertEquals(listOf("News"), again.pins("live"))
        assertEquals(setOf("Adult"), again.hidden("live"))
        // favorites() gives back the whole item after a reload, not just its key, though the item
        // was never loaded into a channel list.
        assertEquals(listOf("News"), again.favorites().map { it.name })
    }

    @Test fun favouritesExportAndImportIntoAnotherInstall() {
        val st = AppState(ctx)
        st.savePortals(listOf(portal)); st.toggleFav(item); st.togglePin("live", "News")
        val json = st.exportFavs()
        // Toggling both again undoes them, so the import below has something to restore.
        st.toggleFav(item); st.togglePin("live", "News")
        assertTrue(st.favs.isEmpty())

        // Returns a pair of counts, here one each for the exported favourite and pin.
        assertEquals(1 to 1, st.importFavs(json))
        // The import is stored, so a new AppState sees it.
        assertEquals(setOf(item.key), AppState(ctx).favs)
        // Text that is not JSON gives null and changes nothing.
        assertEquals(null, st.importFavs("not json"))
    }

    @Test fun typedMacAndAddressTakeTheirStoredForm() {
        // Trims, treats dashes and spaces as separators, writes colons between pairs and
        // uppercases.
        assertEquals("00:1A:79:AB:CD:EF", SetupFmt.mac(" 00-1a-79 ab:cd:ef "))
        assertEquals("001A79ABCDEF", SetupFmt.macHex("00:1a:79:ab:cd:ef"))
        assertEquals("http://portal.example:8080/c", SetupFmt.url(" portal.example:8080/c "))
        assertEquals("https://x.tv", SetupFmt.url("https://x.tv"))
    }

    @Test fun providerErrorsBecomePlainSentences() {
        assertEquals("Your provider's server has a problem right now. Try again later.", Api.friendly("HTTP 503"))
        assertEquals("Your provider was not found at this address. Check the portal address in Setup.", Api.friendly("HTTP 404"))
        // Timeouts are matched within longer exception text, not only as an exact string.
        assertTrue(Api.friendly("java.net.SocketTimeoutException: timeout").startsWith("Your provider took too long"))
        assertTrue(Api.friendly("HTTP 429").startsWith("Your provider is busy"))
        assertEquals("Something went wrong. Try again.", Api.friendly(null))
    }
}
