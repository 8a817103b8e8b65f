/*
 * Supplies the Google Cast framework options: the default media receiver, stopping the receiver
 * when a session ends, no reconnection service and no media notification.
 */
package com.md.iptv

import android.content.Context
import com.google.android.gms.cast.framework.CastOptions
import com.google.android.gms.cast.framework.OptionsProvider
import com.google.android.gms.cast.framework.SessionProvider
import com.google.android.gms.cast.framework.media.CastMediaOptions

/** Google Cast options using the DefaultMediaReceiver. */
class MdCastOptions : OptionsProvider {
    override fun getCastOptions(context: Context): CastOptions = CastOptions.Builder()
        .setReceiverApplicationId("CC1AD845")  // DefaultMediaReceiver id
        .setStopReceiverApplicationWhenEndingSession(true)
        .setEnableReconnectionService(false)
        // No media notification.
        .setCastMediaOptions(CastMediaOptions.Builder().setNotificationOptions(null).build())
        .build()
    /**
     * Returning null adds no session providers beyond the default Cast one.
     */
    override fun getAdditionalSessionProviders(context: Context): List<SessionProvider>? = null
}
