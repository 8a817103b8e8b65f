/*
 * Gates adult-named groups behind a PIN: isAdultName flags groups, tryPin sets the
 * Compose-observed open flag, and lock clears it.
 */
package com.md.iptv

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

// PIN screen lock for adult-themed groups. Session-scoped: a correct PIN leaves
// the section open until lock() is called. Three wrong PINs lock input for 30 seconds.
object AdultLock {
    private val re = Regex("adult|xxx|18\\+|porn|erotic", RegexOption.IGNORE_CASE)
    fun isAdultName(n: String): Boolean = re.containsMatchIn(n)

    var open by mutableStateOf(false)

    // The PIN until the user sets another in Settings, which stores it under "adult_pin".
    private const val PIN = "6969"
    fun pin(c: Context): String = Store.str(c, "adult_pin", PIN)
    private var fails = 0
    private var lockedUntil = 0L

    fun waitSeconds(): Int {
        val l = lockedUntil - System.currentTimeMillis()
        // Rounds up, so 1 ms left reports 1 second.
        return if (l <= 0) 0 else ((l + 999) / 1000).toInt()
    }

    fun tryPin(c: Context, p: String): Boolean {
        // During a lockout even the correct PIN is refused, and the attempt is not counted.
        if (waitSeconds() > 0) return false
        if (p == pin(c)) {
            fails = 0
            open = true
            return true
        }
        fails++
        if (fails >= 3) {
            // Resetting the count allows three fresh tries once the lockout ends.
            fails = 0
            lockedUntil = System.currentTimeMillis() + 30_000
        }
        return false
    }

    fun lock() {
        open = false
    }
}
