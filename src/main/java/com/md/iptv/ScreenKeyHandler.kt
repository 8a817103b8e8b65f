/*
 * A key handler for Enter and D-pad centre on the home screen that runs goSel for any card except
 * live and vod. It does this only while the exit prompt is closed and portals exist. Returning
 * false lets other handlers process the key.
 */
package com.md.iptv

import android.view.KeyEvent
import androidx.compose.runtime.State

internal class ScreenKeyHandler(
    private val st: AppState,
    private val selected: State<Int>,
    private val exitOpen: State<Boolean>,
    private val goSel: State<() -> Unit>,
) : (KeyEvent) -> Boolean {
    override fun invoke(ev: KeyEvent): Boolean {
                val key = ev.keyCode
                // coerceIn keeps an out-of-range selection from indexing past cards.
                val topKey = cards[selected.value.coerceIn(0, cards.lastIndex)].key
                val enterPressed = key == android.view.KeyEvent.KEYCODE_DPAD_CENTER || 
                                         key == android.view.KeyEvent.KEYCODE_ENTER
                
                // Enter on Live TV or VOD is not handled here
                val isLiveTv = topKey == "live"
                val isVod = topKey == "vod"
                
                if (!exitOpen.value && enterPressed && !isLiveTv && !isVod && st.portals.isNotEmpty()) {
                    // goSel is read through State, so the current lambda runs even if it changed
                    // after this handler was built.
                    goSel.value.invoke()
                    return true
                }
                return false
            
    }
}
