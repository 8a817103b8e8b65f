/*
 * Adapts Compose UI to TV remote controls: it detects a television-like device and supplies
 * modifiers for remote input. tvPress reads key events before children do, turning a held OK key
 * or the MENU key into a long action. It shares a flag with its click handler so that a long press
 * does not also click. remoteScroll builds on tvFocus's border and makes a column focusable so
 * D-pad up/down scroll it.
 */
package com.md.iptv

import android.app.UiModeManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.view.KeyEvent as AKeyEvent
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/** Detecta TV / leanback / Fire TV. */
fun isTvDevice(c: Context): Boolean {
    val uim = c.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
    val pm = c.packageManager
    // Any one of three checks is enough; a missing UiModeManager only skips the UI-mode check.
    return uim?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION ||
            pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK) ||
            pm.hasSystemFeature("amazon.hardware.fire_tv")
}

/** Modificador tv: detecta long-press de OK no controle (e tecla MENU) e
 *  executa onLong, e clicável normal para onClick. */
fun Modifier.tvPress(onLong: (() -> Unit)?, onClick: () -> Unit): Modifier = composed {
    // Shared by the key handler and clickable: it is set when onLong fires, so the click that
    // follows releasing OK is swallowed once.
    val longFired = remember { mutableStateOf(false) }
    this.onPreviewKeyEvent { ev ->
        val n = ev.nativeKeyEvent
        // long-press de OK (DPAD_CENTER / ENTER / NUMPAD_ENTER)
        if ((n.keyCode == AKeyEvent.KEYCODE_DPAD_CENTER ||
                    n.keyCode == AKeyEvent.KEYCODE_ENTER ||
                    n.keyCode == AKeyEvent.KEYCODE_NUMPAD_ENTER) &&
            n.action == AKeyEvent.ACTION_DOWN
        ) {
            // A first DOWN (repeatCount 0) resets the flag, and the first auto-repeat DOWN while
            // the key is held fires onLong once per hold. OK events are never consumed here, so
            // clickable still receives them.
            if (n.repeatCount == 0) longFired.value = false
            else if (onLong != null && !longFired.value) { longFired.value = true; onLong() }
        }
        // tecla MENU / contextual do controle remoto → long-press
        if (onLong != null && n.keyCode == AKeyEvent.KEYCODE_MENU &&
            n.action == AKeyEvent.ACTION_DOWN && n.repeatCount == 0
        ) { onLong(); true } else false
    }.clickable { if (longFired.value) longFired.value = false else onClick() }
}

/** Realce de foco p/ D-pad (borda amarela quando o item está com foco). */
fun Modifier.tvFocus(): Modifier = composed {
    // Mirrors the focus state, and each change recomposes to add or drop the border.
    var foc by remember { mutableStateOf(false) }
    this.onFocusChanged { foc = it.isFocused }
        .then(
            if (foc) Modifier.border(3.dp, Brand, RoundedCornerShape(14.dp))
            else Modifier
        )
}

/** Rola a coluna com o D-pad CIMA/BAIXO (260 px por tecla).
 *  Limitada às bordas (não flutua). Foca a coluna para D-pad também funcionar via foco. */
fun Modifier.remoteScroll(state: ScrollState): Modifier = composed {
    val scope = rememberCoroutineScope()
    // The border is placed before focusable, so its onFocusChanged observes the focus that
    // focusable provides.
    this.tvFocus()
        .onPreviewKeyEvent { ev ->
            val n = ev.nativeKeyEvent
            // Key releases and other actions pass through unconsumed.
            if (n.action != AKeyEvent.ACTION_DOWN) return@onPreviewKeyEvent false
            val dir = when (n.keyCode) {
                AKeyEvent.KEYCODE_DPAD_DOWN -> 1
                AKeyEvent.KEYCODE_DPAD_UP -> -1
                else -> 0
            }
            // A key is consumed only if the column can move that way. At the top, UP is returned
            // unconsumed, so focus can leave the column.
            if (dir != 0 &&
                (dir > 0 && state.canScrollForward || dir < 0 && state.canScrollBackward)
            ) {
                // Each press animates 260 px, for example +260 for DOWN; ScrollState keeps the
                // result within 0..maxValue.
                scope.launch { state.animateScrollBy(dir * 260f) }
                true
            } else false
        }
        .focusable()
}
