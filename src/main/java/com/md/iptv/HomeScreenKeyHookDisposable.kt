/*
 * Disposing the effect clears KeyHook.h, so no stale handler receives keys.
 */
package com.md.iptv

import androidx.compose.runtime.DisposableEffectResult

internal class HomeScreenKeyHookDisposable : DisposableEffectResult {
    override fun dispose() {
        KeyHook.h = null
    }
}
