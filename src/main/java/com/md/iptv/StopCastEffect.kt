/*
 * On disposal, tears down any active LAN cast by stopping it, the proxy and the foreground cast
 * service.
 */
package com.md.iptv

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.DisposableEffectResult

internal class StopCastEffect(
    private val ctx: Context
) : DisposableEffectResult {
    override fun dispose() {
        // leaving the page entirely — stop any active LAN cast
        if (LanCast.active != null) {
            // When no LAN cast is active, nothing is stopped, so disposal without a cast leaves
            // the proxy and service untouched.
            LanCast.stopActive(); CastProxy.stop()
            ctx.stopService(Intent(ctx, CastService::class.java))
        }
    }
}
