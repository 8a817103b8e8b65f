/*
 * Flips the background-audio flag and starts or stops PlaybackService to match.
 */
package com.md.iptv

internal class ToggleBackground(
    private val ctx: android.content.Context,
    private val bg: androidx.compose.runtime.MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() {
        bg.value = !bg.value
        // This check reads the value just flipped, so true starts the service as a foreground
        // service and false stops it.
        if (bg.value)
            androidx.core.content.ContextCompat.startForegroundService(ctx, android.content.Intent(ctx, PlaybackService::class.java))
        else ctx.stopService(android.content.Intent(ctx, PlaybackService::class.java))
    }
}
