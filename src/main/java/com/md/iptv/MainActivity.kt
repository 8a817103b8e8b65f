/*
 * Runs the app's whole Compose interface from one activity: it applies a dark theme, shows the
 * legal notice until it is accepted, blocks use behind a yearly expiry screen, and then switches
 * between Home, the screens of the bottom bar, the More section with its pages, and a full-screen
 * player. Activity callbacks write the Compose state fields inPip
 * and playing, and the UI reads them. tvFlag goes the other way: it is copied from AppState so
 * that onUserLeaveHint can read it outside composition. Remote keys reach the UI through
 * KeyHook.handler, which RootContent installs and dispatchKeyEvent consults. onStop re-locks adult
 * content through AdultLock every time the activity stops.
 */
package com.md.iptv

import android.Manifest
import android.app.PictureInPictureParams
import android.content.Context
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.util.Rational
import android.view.KeyEvent
import androidx.activity.SystemBarStyle
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.LiveTv
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.Tv
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Calendar

class MainActivity : AppCompatActivity() {

    /**
     * Set only by onPictureInPictureModeChanged and passed to PlayerScreen, so the player
     * recomposes on each PiP enter or exit.
     */
    private var inPip by mutableStateOf(false)
    /**
     * Set through PlayerScreen's onPlayingChange and reset to false when the player is closed;
     * onUserLeaveHint reads it to decide on auto-PiP.
     */
    private var playing by mutableStateOf(false)
    /**
     * A plain field rather than Compose state, because it is only read from onUserLeaveHint; it
     * stays false until RootContent gets past the expiry gate and its SideEffect runs.
     */
    private var tvFlag = false

    override fun onCreate(savedInstanceState: Bundle?) {
        // Force dark status/nav bars so system icons are light on the dark app background.
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(android.graphics.Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.dark(android.graphics.Color.TRANSPARENT),
        )
        super.onCreate(savedInstanceState)

        // Request the notification permission on launch (API 33+).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // requestPermissions is asynchronous, so launch continues without waiting for the
            // user's answer; request code 1 identifies this request.
            if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
            }
        }

        // Dark palette with an amber accent.
        val scheme = darkColorScheme(
            primary = Brand,
            onPrimary = Color(0xFF16171A),
            secondaryContainer = Color(0xFF4A3B0A),
            onSecondaryContainer = Color(0xFFFFE29A),
            background = Color(0xFF16171A),
            onBackground = Color(0xFFEDEDED),
            surface = Color(0xFF1E1F24),
            onSurface = Color(0xFFEDEDED),
            surfaceVariant = Color(0xFF2A2B31),
            surfaceContainer = Color(0xFF1E1F24),
            surfaceContainerHigh = Color(0xFF26272C),
        )
        // Root (behind the legal gate) builds AppState, so all app state lives under this single
        // setContent call.
        setContent {
            MaterialTheme(colorScheme = scheme) { MainActivityOnCreateSurface(this)() }
        }
    }

    override fun onUserLeaveHint() {
        // The hint comes when the user leaves by choice, such as pressing Home; nothing happens
        // while no stream is playing or when TV mode was last seen on.
        if (playing && !tvFlag) enterPip()   // auto-PiP on home — phones/tablets only
    }

    override fun onStop() {
        // Leaving the app always re-locks adult content.
        AdultLock.lock()
        super.onStop()
    }

    override fun dispatchKeyEvent(e: KeyEvent): Boolean {
        // Only the first ACTION_DOWN of a press reaches the hook; repeats and ACTION_UP go to
        // super. A null hook gives null == true, which is false, so the event falls through.
        if (e.action == KeyEvent.ACTION_DOWN && e.repeatCount == 0 &&
            KeyHook.handler?.invoke(e) == true
        ) return true
        return super.dispatchKeyEvent(e)
    }

    // Report PiP transitions to Compose.
    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        inPip = isInPictureInPictureMode
    }

    private fun enterPip() {
        // PictureInPictureParams needs API 26, so on older devices this does nothing and playback
        // just goes to the background.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            enterPictureInPictureMode(
                PictureInPictureParams.Builder().setAspectRatio(Rational(16, 9)).build()
            )
        }
    }

    @Composable
    fun Root() {
        val ctx = LocalContext.current
        // remember without keys keeps one AppState across recompositions of Root; ctx is the
        // activity, because LocalContext here is the setContent host.
        val st = remember { AppState(ctx) }
        val base = LocalDensity.current
        // In TV mode text is scaled up 1.3x for viewing distance.
        val density = Density(base.density, base.fontScale * if (st.tvMode) 1.30f else 1f)
        CompositionLocalProvider(LocalDensity provides density) {
            RootContent(st)
        }
    }

    // ── App expiry (per-version trial gate) ───────────────────────────────────
    private fun expiredYear(ctx: Context): Int? {
        val year = Calendar.getInstance().get(Calendar.YEAR)
        if (year < 2027) return null                                   // trial not ended yet
        val unlocked = Store.str(ctx, "unlock_year", "0").toIntOrNull() ?: 0
        return if (unlocked >= year) null else year
    }

    // Access code for each expired period. When a year has no code configured,
    // the app is fully blocked and shows the support message instead.
    private fun codeForYear(year: Int): String? = when (year) {
        2027 -> "1403"
        2028 -> "4777"
        else -> null
    }

    @Composable
    fun ExpiryScreen(year: Int, onUnlock: () -> Unit) {
        val ctx = LocalContext.current
        // Chooses between the code-entry form and the support message; a year without a code
        // leaves no way out of this screen.
        val hasCode = codeForYear(year) != null
        var pin by remember { mutableStateOf("") }
        var wrong by remember { mutableStateOf(false) }
        Box(Modifier.fillMaxSize().background(Color(0xFF16171A)).systemBarsPadding(), Alignment.Center) {
            Column(Modifier.padding(32.dp), verticalArrangement = Arrangement.spacedBy(20.dp),
                horizontalAlignment = Alignment.CenterHorizontally) {
                Icon(Icons.Default.Lock, null, Modifier.size(64.dp), tint = Color(0xFFF5B800))
                Text("This version of Nova IPTV\nhas expired.", color = Color.White,
                    fontSize = 18.sp, textAlign = TextAlign.Center)
                if (hasCode) {
                    Text("Enter the access code to continue.\nThe app will stay unlocked through the end of $year.",
                        color = Color(0xFFAAAAAA), fontSize = 14.sp, textAlign = TextAlign.Center)
                    // The input keeps only digits, up to four of them, so pasting "12a345" leaves
                    // "1234"; any edit clears the wrong-code error.
                    OutlinedTextField(value = pin,
                        onValueChange = { pin = it.filter(Char::isDigit).take(4); wrong = false },
                        label = { Text("Access code") },
                        supportingText = if (wrong) { { Text("Wrong code") } } else null,
                        isError = wrong,
                        singleLine = true,
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword))
                    // The button is enabled only at exactly four digits. A match stores the year,
                    // so later launches that year pass expiredYear, and onUnlock removes the gate
                    // without a restart. A mismatch clears the field and shows the error.
                    Button(enabled = pin.length == 4, onClick = {
                        if (pin == codeForYear(year)) {
                            Store.putStr(ctx, "unlock_year", year.toString())
                            onUnlock()
                        } else { wrong = true; pin = "" }
                    }) { Text("Unlock") }
                } else {
                    Text("No access code is available for $year.\nPlease contact support.",
                        color = Color(0xFFAAAAAA), fontSize = 14.sp, textAlign = TextAlign.Center)
                }
            }
        }
    }

    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    fun RootContent(st: AppState) {
        val ctx = LocalContext.current
        // remember without keys means expiry is checked only when RootContent first enters
        // composition; a year rollover during a running session is caught on the next fresh
        // composition.
        var expiredYr by remember { mutableStateOf(expiredYear(ctx)) }
        val exp = expiredYr
        // The early return skips everything below, so the key hook, the tvFlag mirroring and the
        // orientation effect only start after unlocking.
        if (exp != null) { ExpiryScreen(exp) { expiredYr = null }; return }
        val scope = rememberCoroutineScope()

        // SideEffect runs after every successful recomposition, so tvFlag follows st.tvMode for
        // code that runs outside composition.
        SideEffect { tvFlag = st.tvMode }
        // TV mode forces landscape; otherwise the orientation is left to the system.
        LaunchedEffect(st.tvMode) {
            requestedOrientation = if (st.tvMode)
                ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            else
                ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }

        // Navigation: the screen ("home", "live", "vod", "guide", "fav", "more") and the page inside
        // More ("menu", "setup", "settings", ...).
        val screen = remember { mutableStateOf("home") }
        val more = remember { mutableStateOf("menu") }
        // Stream currently open in the player; the bars are hidden while it is set.
        val current = remember { mutableStateOf<Play?>(null) }

        // Reload the catalogue on start, or open Setup when there is no portal.
        val start = rememberStartAction(st, more, screen)
        LaunchedEffect(Unit) { start() }

        // TV remote Menu / "show more" opens the More menu (TV mode only), via the raw-key
        // hook: KEYCODE_INFO / PAGE_UP / PROG_GREEN / F4 / MENU open More.
        LaunchedEffect(Unit) {
            // Installed once. The lambda captures the state holders, so it reads tvMode and
            // writes screen and more at their current values. A key pressed while the player is
            // open only changes the navigation, and More then appears when the player closes.
            KeyHook.handler = { e ->
                if (!st.tvMode) false
                else when (e.keyCode) {
                    KeyEvent.KEYCODE_INFO,
                    KeyEvent.KEYCODE_PAGE_UP,
                    KeyEvent.KEYCODE_PROG_GREEN,
                    KeyEvent.KEYCODE_F4,
                    KeyEvent.KEYCODE_MENU -> {
                        more.value = "menu"; screen.value = "more"; true   // open More in MAIN, never a stale sub-page
                    }
                    else -> false
                }
            }
        }

        val active = current.value
        // While a stream is set, the player replaces the whole UI. Its close callback clears
        // current and playing, and the trailing lambda swaps to another stream without leaving the
        // player.
        if (active != null) {
            PlayerScreen(st, active, { current.value = null; playing = false }, inPip, ::enterPip,
                onPlayingChange = { playing = it }) { next -> current.value = next }
        } else {
            // Back from a More page returns to the menu, from any other screen to Home; Home asks
            // to exit itself.
            BackHandler(enabled = screen.value != "home", onBack = remember { MenuBackAction(st, screen, more) })
            LaunchedEffect(screen.value) { AdultLockOnHomeEffect(screen)() }
            if (screen.value == "home") HomeScreen(st, remember { NavigateAction(more, screen) })
            else Scaffold(
                topBar = { RootTopBar(st, screen, scope) },
                bottomBar = { RootContentBar(st, screen, more) },
                containerColor = MaterialTheme.colorScheme.background
            ) { pad -> RootScreenContent(pad, st, screen, current, more, scope) }
        }
    }
}

/** Whether the TV layout applies: "tv" and "phone" force it, anything else follows the device. */
fun layoutIsTv(layout: String, isTvDevice: Boolean): Boolean = when (layout) {
    "tv" -> true
    "phone" -> false
    else -> isTvDevice
}

/** Screen/more routing: More's own pages open inside More, "portals" opens Setup, anything else
 *  is a screen. */
fun go(more: MutableState<String>, screen: MutableState<String>, target: String) {
    when (target) {
        "menu", "multi", "setup", "downloads", "settings" -> {
            more.value = target
            screen.value = "more"
        }
        "portals" -> { more.value = "setup"; screen.value = "more" }
        else -> screen.value = target
    }
}
