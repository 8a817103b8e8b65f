/*
 * Disposing the effect puts back the handler that was installed before Home's, so Home's stale
 * handler receives no keys and the root's hook keeps working.
 */
package com.md.iptv

import android.view.KeyEvent
import androidx.compose.runtime.DisposableEffectResult

internal class HomeScreenKeyHookDisposable(private val prev: ((KeyEvent) -> Boolean)?) : DisposableEffectResult {
    override fun dispose() {
        KeyHook.handler = prev
    }
}
