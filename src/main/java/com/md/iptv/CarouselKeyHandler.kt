/*
 * Handles key events for the home carousel. In TV mode, the center and enter keys are consumed
 * and, when released, open the card at the selected index; all other keys fall through.
 */
package com.md.iptv

import androidx.compose.runtime.State
import androidx.compose.ui.input.key.KeyEvent

/** Carousel key handler: in TV mode, confirm keys open the selected HomeScreen card. */
internal class CarouselKeyHandler(
    private val st: AppState,
    private val go: (String) -> Unit,
    private val selected: State<Int>,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        val e = event.nativeKeyEvent
        return when {
            st.tvMode && (e.keyCode == android.view.KeyEvent.KEYCODE_DPAD_CENTER ||
                e.keyCode == android.view.KeyEvent.KEYCODE_ENTER ||
                e.keyCode == android.view.KeyEvent.KEYCODE_NUMPAD_ENTER) -> {
                // Acting only on ACTION_UP means one press opens a card once, while returning true
                // for ACTION_DOWN as well keeps the key from reaching other handlers.
                if (e.action == android.view.KeyEvent.ACTION_UP) {
                    // coerceIn keeps the selection within the list, so with 4 cards a selected
                    // value of 6 opens card 3.
                    go(cards[selected.value.coerceIn(0, cards.lastIndex)].key)
                }
                true
            }
            else -> false
        }
    }
}
