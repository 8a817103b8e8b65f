/*
 * Shows a modal dialog where a date is built from three D-pad-driven wheels for month, day and
 * year and then passed to onPick. The three values live in remembered state inside
 * TvDatePickerDialog, and each Spinner gets lambdas that change them, so every key press
 * recomposes the dialog and recomputes the month length. A date is confirmed either by
 * centre/Enter on any wheel or by the Save button, and both build a LocalDate from the current
 * state. Cancel and the dialog's dismiss request both call onDismiss. Focus is moved to the Month
 * wheel shortly after the dialog appears.
 */
package com.md.iptv

import android.view.KeyEvent as AndroidKey
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import java.time.LocalDate
import kotlinx.coroutines.delay
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceAtMost

/** TV-friendly date picker: focusable Month, Day and Year wheels. D-pad up/down
 *  changes the value, left/right moves between wheels (via standard focus traversal),
 *  centre confirms. No numeric input needed. */
@Composable
fun TvDatePickerDialog(
    initial: LocalDate,
    onDismiss: () -> Unit,
    onPick: (LocalDate) -> Unit,
) {
    var year by remember { mutableStateOf(initial.year) }
    var month by remember { mutableStateOf(initial.monthValue) }
    var day by remember { mutableStateOf(initial.dayOfMonth) }
    // Recomputed only when year or month changes; the first of the month is always a valid date,
    // so LocalDate.of cannot fail here. For example, year 2024 and month 2 give 29.
    val maxDay = remember(year, month) { LocalDate.of(year, month, 1).lengthOfMonth() }
    // Clamping during composition means that moving from January 31 to February leaves the day at
    // 28 or 29; without it, LocalDate.of in both confirm paths would throw DateTimeException.
    if (day > maxDay) day = maxDay

    // One wheel: label, arrows and a focusable box that reacts to D-pad keys.
    @Composable
    fun Spinner(
        label: String,
        value: String,
        modifier: Modifier,
        up: () -> Unit,
        down: () -> Unit,
    ) {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
            Text(label, color = Color.Gray, fontSize = 12.sp)
            Text("▲", color = Brand, fontSize = 14.sp)
            Box(
                modifier = modifier
                    .width(if (label == "Month") 150.dp else 90.dp)
                    .height(52.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(Color(0x22FFFFFF))
                    .tvFocus()
                    .onPreviewKeyEvent { ev ->
                        val ne = ev.nativeKeyEvent
                        // Only key-down is handled, so each press changes the value once rather
                        // than on both down and up.
                        if (ne.action != AndroidKey.ACTION_DOWN) false
                        else when (ne.keyCode) {
                            // Returning true consumes up and down so focus does not move
                            // vertically to the buttons; left and right fall through to false, and
                            // default focus traversal moves between the wheels.
                            AndroidKey.KEYCODE_DPAD_UP -> { up(); true }
                            AndroidKey.KEYCODE_DPAD_DOWN -> { down(); true }
                            AndroidKey.KEYCODE_DPAD_CENTER, AndroidKey.KEYCODE_ENTER -> {
                                // Reads the live state, so the date chosen is whatever the wheels
                                // show at the moment of the press.
                                onPick(LocalDate.of(year, month, day)); true
                            }
                            else -> false
                        }
                    }
                    .focusable(),
                contentAlignment = Alignment.Center,
            ) {
                Text(value, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
            }
            Text("▼", color = Brand, fontSize = 14.sp)
        }
    }

    // Indexed with month - 1 because monthValue runs from 1 to 12.
    val monthNames = listOf(
        "January", "February", "March", "April", "May", "June", "July",
        "August", "September", "October", "November", "December",
    )
    val first = remember { FocusRequester() }
    // Runs once when the dialog enters composition; the 200 ms delay lets the dialog window attach
    // first, and runCatching drops the exception thrown if the requester is not yet attached,
    // leaving focus to its default.
    LaunchedEffect(Unit) {
        delay(200)
        runCatching { first.requestFocus() }
    }

    Dialog(onDismissRequest = onDismiss) {
        Surface(shape = RoundedCornerShape(20.dp), color = MaterialTheme.colorScheme.surface) {
            Column(modifier = Modifier.padding(22.dp), verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Text("Subscription start date", fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
                Text(
                    "Left / Right = choose box     Up / Down = change     OK = save     Back = cancel",
                    color = Color.Gray, fontSize = 12.sp,
                )
                Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.Top) {
                    // Month wraps from 12 to 1 and from 1 to 12 without changing the year.
                    Spinner(
                        label = "Month", value = monthNames[month - 1],
                        up = { month = if (month == 12) 1 else month + 1 },
                        down = { month = if (month == 1) 12 else month - 1 },
                        modifier = Modifier.focusRequester(first),
                    )
                    // Day wraps inside the current month, so in a 30-day month up from 30 gives 1
                    // and down from 1 gives 30.
                    Spinner(
                        label = "Day", value = day.toString(),
                        up = { day = if (day < maxDay) day + 1 else 1 },
                        down = { day = if (day <= 1) maxDay else day - 1 },
                        modifier = Modifier,
                    )
                    // Year is clamped rather than wrapped, between 2015 and one past the device
                    // clock's current year, read at each press; an initial year outside that range
                    // stays until it is changed.
                    Spinner(
                        label = "Year", value = year.toString(),
                        up = { year = (year + 1).coerceAtMost(LocalDate.now().year + 1) },
                        down = { year = (year - 1).coerceAtLeast(2015) },
                        modifier = Modifier,
                    )
                }
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    OutlinedButton(onClick = onDismiss, modifier = Modifier.tvFocus()) { Text("Cancel") }
                    // Nothing here closes the dialog, so the caller must remove it from
                    // composition in onPick or onDismiss.
                    Button(onClick = { onPick(LocalDate.of(year, month, day)) }, modifier = Modifier.tvFocus()) { Text("Save") }
                }
            }
        }
    }
}
