/*
 * Holds back viewing actions for adult-named items until the adult lock opens, keeping the held
 * action in Compose state.
 */
package com.md.iptv

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Viewing intents go through ask(name, go): if the name is adult and the adult
 * lock isn't open, `go` is held in pending instead of running.
 *
 * pending = the intent waiting for the lock to open.
 */
class Gate {
    var pending by mutableStateOf<(() -> Unit)?>(null)

    fun ask(name: String, go: () -> Unit) {
        // Only the latest held action is kept.
        if (AdultLock.open || !AdultLock.isAdultName(name)) go() else pending = go
    }
}
