/*
 * Creates a new Cast media-route button each time it is invoked and returns it to the caller.
 */
package com.md.iptv

import android.content.Context
import androidx.mediarouter.app.MediaRouteButton
import com.google.android.gms.cast.framework.CastButtonFactory

// provides the cast-button view; a failed setup shows a toast instead of crashing
class CastButtonProvider(private val ctx: Context) : (Context) -> MediaRouteButton {
    override fun invoke(c: Context): MediaRouteButton {
        val b = MediaRouteButton(c)
        // Setup uses the application context, while any toast uses the context stored at
        // construction; the button is returned even when setup fails.
        try { CastButtonFactory.setUpMediaRouteButton(c.applicationContext, b) }
        catch (e: Exception) { toast(ctx, "The cast button could not start on this phone.") }
        return b
    }
}
