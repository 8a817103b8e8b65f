/*
 * Click callback that passes the fit-mode state, the context and the list of fit-mode triples to
 * cycleFit on each invoke.
 */
package com.md.iptv

import kotlin.Triple

internal class CycleFitAction(
    private val fitMode: androidx.compose.runtime.MutableState<String>,
    private val ctx: android.content.Context,
    private val fitModes: List<Triple<String, String, String>>,
) : Function0<Unit> {
    override fun invoke() {
        cycleFit(fitMode, ctx, fitModes)
    }
}
