/*
 * Runs the app for screenshots: it starts the local provider server from its data folder, stores
 * two portals and the legal agreement, and launches MainActivity under Robolectric with native
 * graphics on a fixed phone-sized screen. It then clicks through the main sections and writes a
 * PNG of the window after each one. shot waits for idle and draws the decor view into a bitmap.
 * open waits for a label, clicks its last match and waits for the activity to be resumed before
 * taking a shot. When the expiry screen is showing, only that screen is captured.
 */
package com.md.iptv

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.provider.ProviderServer
import java.io.File

/**
 * Runs the app here: MainActivity under Robolectric (its host) with the stand-in provider on
 * 127.0.0.1, opening each screen and saving a screenshot of it to target/screenshots.
 * Not part of the test suite (its name matches no test pattern): README.md gives its command.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class StartApp {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun run() {
        val ctx = ApplicationProvider.getApplicationContext<Application>()
        // Port 0 lets the system choose a free port, read back for base.
        val server = ProviderServer(File("stubs/provider/data")).start(0)
        val base = "http://127.0.0.1:${server.address.port}"
        Store.putStr(ctx, "legal_ok", LEGAL_VERSION)
        Store.savePortals(ctx, listOf(
            Portal("xt", "Stand-in Xtream", "xtream", base, "alice", "secret"),
            Portal("st", "Stand-in Stalker", "stalker", base, mac = "00:1A:79:00:00:01")))
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        fun shot(name: String) {
            compose.waitForIdle()
            scenario.onActivity { a ->
                val v = a.window.decorView
                // The bitmap takes the decor view's current size, so it is only taken once layout
                // has settled after waitForIdle.
                val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
                v.draw(Canvas(bmp))
                // Creates target/screenshots if it is missing.
                val out = File("target/screenshots/$name.png").apply { parentFile!!.mkdirs() }
                out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("screenshot: ${out.absolutePath}")
            }
        }
        fun open(label: String, name: String) {
            compose.waitUntil(20_000) { compose.onAllNodesWithText(label).fetchSemanticsNodes().isNotEmpty() }
            // When a label appears more than once, the last matching node is the one clicked.
            compose.onAllNodesWithText(label).onLast().performClick()
            compose.waitUntil(20_000) { scenario.state.isAtLeast(androidx.lifecycle.Lifecycle.State.RESUMED) }
            shot(name)
        }
        // From 2027 the app opens on its expiry screen, which asks for that year's access code.
        compose.waitForIdle()
        // A substring match finds the expiry message wherever it sits in a longer text.
        if (compose.onAllNodesWithText("has expired", substring = true).fetchSemanticsNodes().isNotEmpty()) {
            shot("expiry")
            println("expiry screen: this version has expired and the app asks for this year's access code")
        } else {
            shot("home")
            open("Live TV", "live")
            open("Video Club", "vod")
            open("TV Guide", "guide")
            open("Favorites", "favorites")
            open("More", "more")
            open("Setup", "setup")
        }
        scenario.close()
        // The server is stopped only after the activity is closed.
        server.stop(0)
    }
}
