/*
 * Click handler that forwards its captured group name, state, scope and context to toggleCat.
 */
package com.md.iptv

import android.content.Context

internal class ToggleCategoryAction(
    private val g: String,
    private val st: AppState,
    private val scope: String,
    private val ctx: Context,
) : () -> Unit {
    override fun invoke() {
        toggleCat(st, scope, ctx, g)
    }
}
