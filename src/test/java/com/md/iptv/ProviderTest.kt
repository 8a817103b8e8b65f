/*
 * Checks the provider layer against a local HTTP server that starts once for the whole class.
 * AppState.reload is tested for the catalogue, its per-portal cache and its errors. Api calls are
 * tested for Stalker paging, VOD sort and search, episodes and stream links. The guide loaders are
 * tested for the Epg cache and for past and upcoming programmes and catch-up addresses, along with
 * the proxy setting and small helpers such as truthy, morePages and imageUrl. Every test shares
 * the server through the companion, so base and the portals are only usable after up has run.
 * Epg's maps outlive a test and are cleared before the guide is checked.
 */
package com.md.iptv

import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.provider.ProviderServer

/** A provider's catalogue, guide and streams through AppState, Api and the top-level loaders,
 *  against the stand-in provider (stubs/provider) on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
class ProviderTest {
    /**
     * Holds the single server for every test in the class; the portal getters read its port on
     * each use.
     */
    companion object {
        lateinit var server: HttpServer
        /**
         * Port 0 lets the system pick a free port, which base reads back from server.address.
         */
        @BeforeClass @JvmStatic fun up() { server = ProviderServer.start(0) }
        /**
         * stop(0) closes the server without waiting for exchanges still open.
         */
        @AfterClass @JvmStatic fun down() { server.stop(0) }
    }

    /**
     * A getter, so each read takes the Robolectric application of the running test.
     */
    private val ctx get() = ApplicationProvider.getApplicationContext<android.app.Application>()
    private val base get() = "http://127.0.0.1:${server.address.port}"
    /**
     * An Xtream portal the server accepts; the wrong-password case copies it with another pass but
     * the same id.
     */
    private val xtream get() = Portal("x1", "Mine", "xtream", base, "alice", "secret")
    /**
     * A Stalker portal identified by its MAC; a different MAC is refused in the Stalker test.
     */
    private val stalker get() = Portal("s1", "Box", "stalker", base, mac = "00:1A:79:00:00:01")

    @Test fun xtreamReloadFillsLiveAndVodThenUsesTheCacheAndNamesAWrongPassword() = runBlocking<Unit> {
        val st = AppState(ctx)
        st.savePortals(listOf(xtream)); st.reload()
        assertNull(st.error)
        // Nine channels in three groups, and six movies plus two series in four groups.
        assertEquals(9, st.live.size)
        assertEquals(setOf("News", "Sports", "Kids"), st.live.map { it.group }.toSet())
        assertEquals(6, st.vod.count { it.kind == "movie" }); assertEquals(2, st.vod.count { it.kind == "series" })
        assertEquals(setOf("Action", "Comedy", "Drama", "Documentary"), st.vod.map { it.group }.toSet())

        // Keeps id x1, so the new AppState below finds the catalogue cached by the first one and
        // does not notice the bad password.
        val wrong = xtream.copy(pass = "nope")
        val next = AppState(ctx)
        next.savePortals(listOf(wrong, xtream.copy(id = "x2", name = "Other")))
        next.reload()                      // x1 from its cache, x2 fetched
        assertNull(next.error)
        // 18 is nine channels from the cached x1 plus nine fetched for x2.
        assertEquals(18, next.live.size)
        next.reload(force = true)          // x1 asked again: refused, its cache kept
        // The error names the portal, then the friendly text for a 401; the live count stays 18
        // because the refused portal keeps its cached channels.
        assertEquals("Mine: " + Api.friendly("HTTP 401"), next.error)
        assertEquals(18, next.live.size)
    }

    @Test fun stalkerChannelsAcrossPagesVodEpisodesLinksAndARejectedMac() = runBlocking<Unit> {
        val st = AppState(ctx)
        st.savePortals(listOf(stalker)); st.reload()
        assertNull(st.error)
        // Nine channels over pages of four come as 4 + 4 + 1.
        assertEquals(9, st.live.size)      // three pages of four

        // The category id is looked up by title, so the test does not depend on the server's ids.
        val comedy = Api.vodCategories(stalker).first { it.title == "Comedy" }.id
        val page1 = Api.vodPage(stalker, 1, "name", null, "", emptySet(), false)
        assertEquals(listOf("Deep Forest", "Harbour Lights", "Iron Harbour", "Last Signal"), page1.items.map { it.name })
        // Eight titles at four per page give two pages.
        assertEquals(2, page1.pages)
        // Within Comedy, the search "party" leaves one title.
        assertEquals(listOf("Office Party"), Api.vodPage(stalker, 1, "rating", comedy, "party", emptySet(), false).items.map { it.name })

        val eps = mutableStateOf<List<Episode>>(emptyList())
        val busy = mutableStateOf(false); val err = mutableStateOf<String?>(null)
        // coroutineScope returns only after the loader launched on this scope has finished, so
        // eps, busy and err hold their final values; items[1] is the series Harbour Lights.
        coroutineScope { loadEpisodes(stalker, this, busy, err, page1.items[1], eps) }
        assertNull(err.value); assertFalse(busy.value)
        assertEquals(5, eps.value.size)
        // The episode's stored url is turned into an address on the portal's /series/ path.
        assertTrue(stalkerEpisodeUrl(eps.value[0].url, stalker).startsWith("$base/series/"))

        val link = playable(stalker, st.live.first())
        assertTrue(link.startsWith("$base/live/"))
        // Fetching the link shows the server really serves the live stream.
        assertTrue(Api.get(link).isNotEmpty())

        val other = AppState(ctx)
        // The server refuses this MAC; the error is the portal name plus the scrubbed rejection
        // text.
        other.savePortals(listOf(stalker.copy(id = "s9", name = "Spare", mac = "00:1A:79:FF:FF:FF"))); other.reload()
        assertEquals("Spare: " + Api.scrub("Your provider rejected this MAC address. Check the MAC and portal " +
            "address in Setup, and make sure the MAC is not in use on another device."), other.error)
    }

    @Test fun guideFillsAndReusesItsCachePastProgrammesUpcomingAndCatchUp() = runBlocking<Unit> {
        // Both maps live for the whole process; clearing them makes the first programs call fetch
        // and gives the identity checks below meaning.
        Epg.cache.clear(); Epg.past.clear()
        // Seconds since the epoch, the unit of Prog.start and end.
        val now = System.currentTimeMillis() / 1000
        // Only a channel with archive days has past programmes that can be replayed.
        val ch = Api.live(xtream).first { it.archiveDays > 0 }
        val progs = programs(ch, xtream)
        assertTrue(progs.any { it.start <= now && now < it.end })
        // assertSame checks identity: the list is stored under ch.key, and a second call returns
        // that same object instead of fetching again.
        assertSame(progs, Epg.cache[ch.key]); assertSame(progs, programs(ch, xtream))

        val past = pastProgramsFor(ch, xtream)
        assertTrue(past.isNotEmpty() && past.all { it.end < now && it.archive })
        val upcoming = mutableStateOf<List<Prog>>(emptyList())
        loadUpcoming(xtream, ch, upcoming)
        // Six upcoming programmes, each ending after now.
        assertEquals(6, upcoming.value.size); assertTrue(upcoming.value.all { it.end > now })

        val xUrl = Api.catchupUrl(xtream, ch, past.first())
        assertTrue(xUrl.startsWith("$base/timeshift/")); assertTrue(Api.get(xUrl).isNotEmpty())
        val sch = Api.live(stalker).first { it.archiveDays > 0 }
        // The Stalker catch-up address is built through catchupUrlFor, and it also lands under
        // /timeshift/.
        val sUrl = catchupUrlFor(stalker, pastProgramsFor(sch, stalker).first(), sch)
        assertTrue(sUrl.startsWith("$base/timeshift/")); assertTrue(Api.get(sUrl).isNotEmpty())
    }

    @Test fun proxySettingPersistsAndCarriesProviderRequestsButNotLocalOnes() {
        val proxy = MockWebServer()
        proxy.start(InetAddress.getByName("127.0.0.1"), 0)
        // One queued answer, for the one request expected to pass through the proxy.
        proxy.enqueue(MockResponse().setBody("[]"))
        try {
            // The host is given with a scheme, a leading space and a slash; after load it is the
            // bare host, as the next assertion shows.
            NetProxy.save(ctx, ProxyCfg("http", " http://127.0.0.1/", proxy.port))
            NetProxy.load(ctx)
            assertEquals(ProxyCfg("http", "127.0.0.1", proxy.port), NetProxy.cfg)
            // provider.example can only be reached through the proxy, which answers "[]" and
            // records the absolute-form request line an HTTP proxy receives.
            assertEquals("[]", Api.xtreamApi(xtream.copy(url = "http://provider.example"), "get_live_categories"))
            assertTrue(proxy.takeRequest().requestLine.startsWith("GET http://provider.example/player_api.php"))
            assertTrue(Api.xtreamApi(xtream, "get_live_categories").contains("News"))   // 127.0.0.1: direct
            // Still one request, so the local call did not go through the proxy.
            assertEquals(1, proxy.requestCount)
        } finally { NetProxy.save(ctx, ProxyCfg()); proxy.shutdown() }
    }

    @Test fun rulesPagingEndTruthyMorePagesImageJoiningAndBusyRetry() {
        val o = JSONObject("""{"a":1,"b":"1","c":"true","d":true,"e":0,"f":"no"}""")
        // Keys a to d (1, "1", "true", true) count as true; e (0), f ("no") and the missing g do
        // not.
        assertEquals(listOf(true, true, true, true, false, false, false), "abcdefg".map { Api.truthy(o, it.toString()) })
        // With 30 as the last argument, 1, 14 continues and 3, 2 ends (14 + 14 + 2 = 30); with 0
        // there, 14 of 14 continues and 5 of 14 ends.
        assertTrue(Api.morePages(1, 14, 14, 30)); assertFalse(Api.morePages(3, 2, 14, 30))
        assertTrue(Api.morePages(1, 14, 14, 0)); assertFalse(Api.morePages(1, 5, 14, 0))

        // The address has no scheme and has a /c/ path; images resolve against host and port with
        // http added.
        val p = Portal("i", "I", "stalker", "portal.example:8080/c/")
        assertEquals("http://portal.example:8080/logo/1.png", Api.imageUrl(p, "/logo/1.png"))
        assertEquals("http://portal.example:8080/logo/1.png", Api.imageUrl(p, "logo/1.png"))
        // A protocol-relative address only gets http: in front; a leading space is trimmed, and
        // "0" gives an empty address.
        assertEquals("http://cdn.example/x.png", Api.imageUrl(p, "//cdn.example/x.png"))
        assertEquals("https://a.example/y.png", Api.imageUrl(p, " https://a.example/y.png"))
        assertEquals("", Api.imageUrl(p, "0"))

        val web = MockWebServer()
        web.start(InetAddress.getByName("127.0.0.1"), 0)
        // A 429 comes first, so entries must retry the same request.
        web.enqueue(MockResponse().setResponseCode(429))
        // A full page of two items, then an empty page.
        web.enqueue(MockResponse().setBody("""{"":{"max_page_items":2,"data":[{"":"1"},{"":"2"}]}}"""))
        web.enqueue(MockResponse().setBody("""{"":{"max_page_items":2,"data":[]}}"""))
        try {
            assertEquals(2, Api.entries(Api.Session(web.url("/load.php").toString(), emptyMap()), "category=*").size)
            assertEquals(3, web.requestCount)   // one retry after 429, then the empty page ends the walk
        } finally { web.shutdown() }
    }
}
