/*
 * Picture size for the player: set a mode by key (kept through FitMode.save), step to the next of
 * the (key, label, hint) triples with a toast naming it, and the label of a key.
 */
package com.md.iptv

import android.content.Context
import androidx.compose.runtime.MutableState

fun setFit(fitMode: MutableState<String>, ctx: Context, key: String) {
    fitMode.value = key
    FitMode.save(FitMode.fromKey(key)) { k, v -> Store.putStr(ctx, k, v) }
}

fun cycleFit(fitMode: MutableState<String>, ctx: Context, fitModes: List<Triple<String, String, String>>) {
    // An unknown key gives index -1, so the cycle starts again at the first mode.
    val next = fitModes[(fitModes.indexOfFirst { it.first == fitMode.value } + 1) % fitModes.size].first
    setFit(fitMode, ctx, next)
    toast(ctx, "Picture size: " + playerScreenFitName(fitModes, next))
}

fun playerScreenFitName(fitModes: List<Triple<String, String, String>>, key: String): String =
    fitModes.firstOrNull { it.first == key }?.second ?: key
