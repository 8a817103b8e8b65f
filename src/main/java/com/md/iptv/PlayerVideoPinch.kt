/*
 * Loads the saved fit mode from preferences rather than fitMode.value and asks it for the mode
 * after the pinch factor. Only when that differs does it save the mode via setFit and show a toast.
 */
package com.md.iptv

import android.content.Context
import androidx.compose.runtime.MutableState

class PlayerVideoPinch(
    val ctx: Context,
    val fitMode: MutableState<String>
) : (Float) -> Unit {
    override fun invoke(scale: Float) {
        val mode = FitMode.load(PlayerVideoPrefReader(ctx))
        val next = mode.afterPinch(scale)
        if (next != mode) {
            setFit(fitMode, ctx, next.key)
            toast(ctx, "Picture size: " + next.label)
        }
    }
}
