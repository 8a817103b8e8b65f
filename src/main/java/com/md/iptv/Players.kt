/*
 * Builds ExoPlayers whose network reads go through Api.http with a fixed User-Agent, and keeps one
 * main player that takes audio focus for reuse. make sets the media audio attributes and pausing
 * on noisy audio. Players built without focus are capped at SD when they are built. smallPicture
 * and fullPicture change that cap later on any player.
 */
package com.md.iptv

import android.content.Context
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector

/** Shared ExoPlayers on the app's OkHttp stack. The main player is created
 *  once and kept for the whole process. */
object Players {
    private var mainPlayer: ExoPlayer? = null

    /** The main player, created on first use. */
    fun main(c: Context): ExoPlayer = mainPlayer ?: make(c, focus = true).also { mainPlayer = it }

    /** Build an ExoPlayer on the shared OkHttp stack. [focus] = may
     *  take audio focus; players without it are capped at SD. */
    fun make(c: Context, focus: Boolean): ExoPlayer {
        // Every media request from this player carries this User-Agent and uses Api.http's client
        // settings.
        val ds = OkHttpDataSource.Factory(Api.http).setUserAgent(Api.UA)
        // Uses the application context so that a long-lived player does not keep an Activity
        // alive.
        val b = ExoPlayer.Builder(c.applicationContext)
            .setMediaSourceFactory(DefaultMediaSourceFactory(c.applicationContext)
                .setDataSourceFactory(DefaultDataSource.Factory(c.applicationContext, ds)))
            // ExoPlayer handles audio focus itself when [focus] is set
            .setAudioAttributes(
                AudioAttributes.Builder().setUsage(C.USAGE_MEDIA)
                    .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE).build(), focus)
            // pause when a headset unplugs so sound never blares from the speaker
            .setHandleAudioBecomingNoisy(true)
        // The cap is set on the track selector at build time; fullPicture can still lift it
        // afterwards.
        if (!focus) b.setTrackSelector(DefaultTrackSelector(c.applicationContext).apply {
            setParameters(buildUponParameters().setMaxVideoSizeSd())
        })
        return b.build()
    }

    /** Cap the video tracks at SD. */
    fun smallPicture(p: ExoPlayer) {
        // Builds on the player's current parameters so that other selections are kept and only the
        // maximum video size changes.
        p.trackSelectionParameters = p.trackSelectionParameters.buildUpon().setMaxVideoSizeSd().build()
    }

    /** Lift the video size cap. */
    fun fullPicture(p: ExoPlayer) {
        p.trackSelectionParameters = p.trackSelectionParameters.buildUpon().clearVideoSizeConstraints().build()
    }
}
