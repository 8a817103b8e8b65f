/*
 * Exposes playback through one media session: onCreate wraps the shared main player, every
 * controller gets that same session, and onDestroy releases it.
 */
package com.md.iptv

import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService

/** Background playback: a MediaSessionService holding a session on the
 *  main player. */
class PlaybackService : MediaSessionService() {
    private var session: MediaSession? = null

    override fun onCreate() {
        super.onCreate()
        // the main player (audio focus)
        val s = MediaSession.Builder(this, Players.main(this)).build()
        addSession(s)
        session = s
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo) = session

    override fun onDestroy() {
        // Only the session is released; Players still holds the player.
        session?.release(); session = null
        super.onDestroy()
    }
}
