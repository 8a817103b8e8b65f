/*
 * Stores a delivered Cast context into shared Compose state, so that anything reading that state
 * recomposes with it.
 */
package com.md.iptv

import androidx.compose.runtime.MutableState
import com.google.android.gms.cast.framework.CastContext

internal class CastContextCallback(
    private val castCtx: MutableState<CastContext?>
) : (CastContext) -> Unit {
    override fun invoke(context: CastContext) {
        castCtx.value = context
    }
}
