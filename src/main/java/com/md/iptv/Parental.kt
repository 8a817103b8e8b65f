/*
 * Gates adult content behind a four-digit PIN dialog. An item counts as adult when its own flag is
 * set or AdultLock accepts its group name. GateDialog shows PinDialog whenever a Gate holds a
 * pending action, and it runs that action only after a correct PIN. PinDialog keeps the typed
 * digits and a status message in Compose state, and it sends both on-screen keypad taps and
 * hardware number keys through one press routine. AdultLock does the PIN check and reports the
 * remaining lockout seconds, which the dialog polls once a second.
 */
package com.md.iptv

import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import kotlinx.coroutines.delay

/**
 * The group check runs only when the item's own adult flag is false.
 */
fun Item.isAdultItem(): Boolean = adult || AdultLock.isAdultName(group)

@Composable
fun GateDialog(gate: Gate) {
    // The action is copied into a local so that onOk still holds it after pending is cleared.
    val action: (() -> Unit)? = gate.pending
    if (action != null) {
        // Both callbacks clear pending first, which removes the dialog on the next recomposition;
        // onOk then runs the captured action, so it runs at most once per accepted PIN.
        PinDialog(
            onDismiss = { gate.pending = null },
            onOk = { gate.pending = null; action() }
        )
    }
}

@Composable
fun PinDialog(onDismiss: () -> Unit, onOk: () -> Unit) {
    val ctx = LocalContext.current
    // Holds zero to three digits; the fourth digit goes straight to the check and is never stored.
    var pin by remember { mutableStateOf("") }
    // Null hides the status line; the text's prefix later picks its colour.
    var msg by remember { mutableStateOf<String?>(null) }
    val focusRequester = remember { FocusRequester() }

    // Request focus shortly after the dialog appears; failures are ignored.
    LaunchedEffect(Unit) { delay(150); runCatching { focusRequester.requestFocus() } }

    // This effect restarts whenever msg changes. While AdultLock reports a wait, it rewrites the
    // message every second. Once the wait ends, it clears only a lockout message, so "Wrong PIN"
    // stays visible.
    LaunchedEffect(msg) {
        while (AdultLock.waitSeconds() > 0) {
            msg = "Too many tries. Wait ${AdultLock.waitSeconds()} s"
            delay(1000)
        }
        if (msg?.startsWith("Too many") == true) msg = null
    }

    // Appends a digit; the PIN is checked once it reaches four digits.
    fun press(k: String) {
        // Ignore input while locked out.
        if (AdultLock.waitSeconds() > 0) return
        val next = pin + k
        // For example, with pin "12", pressing "3" stores "123"; pressing "4" next builds "1234",
        // which goes to AdultLock.tryPin instead of being stored.
        if (next.length < 4) {
            pin = next
            return
        }
        if (AdultLock.tryPin(ctx, next)) onOk()
        else {
            pin = ""
            // waitSeconds is read after tryPin, so a failed try that starts a lockout shows the
            // countdown instead of "Wrong PIN".
            msg = if (AdultLock.waitSeconds() > 0)
                "Too many tries. Wait ${AdultLock.waitSeconds()} s"
            else "Wrong PIN"
        }
    }

    Dialog(onDismissRequest = onDismiss) {
        Surface(shape = RoundedCornerShape(20.dp), color = MaterialTheme.colorScheme.surface) {
            // A preview handler sees keys before the focused child does, so number keys reach the
            // PIN logic even while a keypad button has focus. Only KeyDown is handled, so each
            // press acts once, and returning true consumes the event.
            Column(Modifier.onPreviewKeyEvent { ev ->
                if (ev.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                when (ev.key) {
                    Key.Back -> { onDismiss(); true }
                    // dropLast on an empty pin leaves it empty.
                    Key.Delete, Key.Backspace -> { pin = pin.dropLast(1); msg = null; true }
                    else -> when (ev.nativeKeyEvent.unicodeChar) {
                        in 48..57 -> {
                            msg = null
                            // 48..57 are the code points of '0'..'9', so subtracting 48 gives the
                            // digit; for example, 53 becomes "5".
                            press((ev.nativeKeyEvent.unicodeChar - 48).toString())
                            true
                        }
                        else -> false
                    }
                }
            }
                    .focusRequester(focusRequester)
                    .focusable()
                    .padding(16.dp)
                    .width(300.dp)
            ) {
                // Header: title + live countdown
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Enter PIN", fontSize = 18.sp, fontWeight = FontWeight.Bold,
                        modifier = Modifier.weight(1f))
                    // This poll runs once a second, independent of msg, so the header timer keeps
                    // ticking for as long as the dialog stays composed.
                    val leftSec = (remember { mutableStateOf(0) }.also {
                        LaunchedEffect(Unit) {
                            while (true) { it.value = AdultLock.waitSeconds(); delay(1000) }
                        }
                    }).value
                    if (leftSec > 0) {
                        Text("⏱ $leftSec s", fontSize = 16.sp, color = Color(0xFFFF6E6E),
                            fontWeight = FontWeight.Bold)
                    }
                }
                Spacer(Modifier.height(8.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Slot i is filled when i < pin.length; with pin "12", the first two slots
                    // show dots.
                    repeat(4) { i ->
                        Box(
                            Modifier
                                .weight(1f)
                                .height(44.dp)
                                .background(
                                    if (i < pin.length) MaterialTheme.colorScheme.primary
                                    else MaterialTheme.colorScheme.surfaceVariant,
                                    RoundedCornerShape(8.dp)
                                ),
                            contentAlignment = Alignment.Center
                        ) {
                            Text(if (i < pin.length) "●" else "", fontSize = 20.sp)
                        }
                    }
                }
                if (msg != null) {
                    // Only messages that start with "Wrong" or "Too" get the warning colour.
                    val bad = msg!!.startsWith("Wrong") || msg!!.startsWith("Too")
                    Text(msg!!, color = if (bad) Color(0xFFFF6E6E) else Color(0xFF6ECBFF),
                        modifier = Modifier.padding(top = 4.dp))
                }
                Spacer(Modifier.height(10.dp))
                // The twelve entries are read row by row as a 4x3 keypad at index r*3+c, so row 3,
                // column 1 is index 10, "0". The empty entry becomes a spacer that keeps "0"
                // centred.
                val grid = listOf("1", "2", "3", "4", "5", "6", "7", "8", "9", "", "0", "⌫")
                for (r in 0..3) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        for (c in 0..2) {
                            val k = grid[r * 3 + c]
                            if (k.isEmpty()) Spacer(Modifier.weight(1f))
                            else Button(
                                onClick = if (k == "⌫") {
                                    { pin = pin.dropLast(1); msg = null }
                                } else {
                                    { msg = null; press(k) }
                                },
                                modifier = Modifier.weight(1f).height(46.dp),
                                shape = RoundedCornerShape(8.dp)
                            ) { Text(k, fontSize = 18.sp) }
                        }
                    }
                }
                Spacer(Modifier.height(8.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Cancel uses the same onDismiss as Back and outside taps; under GateDialog,
                    // this drops the pending action without running it.
                    OutlinedButton(onClick = onDismiss, modifier = Modifier.weight(1f)) { Text("Cancel") }
                }
            }
        }
    }
}
