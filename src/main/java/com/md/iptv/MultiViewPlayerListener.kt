/*
 * Per-tile listener that turns playback errors into delayed retries and, once retries are used up,
 * into a readable message in the list the UI shows. Each listener touches only its own index in
 * the shared counter array. A play start resets that count, so the limit applies to each run of
 * consecutive failures.
 */
package com.md.iptv

import android.os.Handler
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

/**
 * Wires up retry logic and error reporting for one multi-view player.
 *
 * On [onPlayerError] the listener retries up to two times: it increments the per-index retry
 * counter and schedules a `prepare()` + `play()` call on a 2500 ms delay via the shared [main]
 * handler. After that, an error message is written to [errs].
 *
 * On [onIsPlayingChanged] to `true` the error message is cleared and the retry counter is
 * reset.
 *
 * @param tries   Shared mutable retry counter array indexed by tile slot [Int].
 * @param index   Tile slot this listener owns.
 * @param main    Handler used to post the delayed retry.
 * @param errs    Snapshot list written on persistent failure; UI observes this.
 * @param player  The [ExoPlayer] instance to re-prepare on retry.
 */
class MultiViewPlayerListener(
    private val tries: IntArray,
    private val index: Int,
    private val main: Handler,
    private val errs: SnapshotStateList<String?>,
    private val player: ExoPlayer,
) : Player.Listener {
    override fun onPlayerError(error: PlaybackException) {
                // The count starts at 0, so the first two errors schedule retries (0→1, 1→2) and
                // the third error fails this check and reports.
                if (tries[index] < 2) {
                    tries[index]++
                    main.postDelayed({
                        // runCatching keeps an exception from prepare or play from escaping the
                        // handler callback.
                        runCatching {
                            player.prepare()
                            player.play()
                        }
                    }, 2500L)
                } else {
                    val text = error.message
                    errs[index] = when {
                        // A 404 in the error's message or in its cause's message is shown as the
                        // provider refusing an extra concurrent stream.
                        text != null && "404" in text -> "Your provider refused this extra stream. Many providers allow only one or two at a time."
                        error.cause?.message?.contains("404") == true -> "Your provider refused this extra stream. Many providers allow only one or two at a time."
                        else -> "This channel could not be played"
                    }
                }

    }

    override fun onIsPlayingChanged(isPlaying: Boolean) {
                if (isPlaying) {
                    errs[index] = null
                    tries[index] = 0
                }

    }
}
