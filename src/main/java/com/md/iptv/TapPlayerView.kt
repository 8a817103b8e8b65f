/*
 * The media3 PlayerView the player screen shows: besides its own controller it reports a single
 * tap to onTap and, when a two-finger pinch ends, the pinch's overall scale factor to onPinch.
 */
package com.md.iptv

import android.content.Context
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import androidx.media3.ui.PlayerView

class TapPlayerView(
    context: Context,
    val onTap: () -> Unit,
    val onPinch: (Float) -> Unit
) : PlayerView(context) {
    // The factor of one whole pinch: the detector's steps multiplied from its start to its end.
    private var scale = 1f
    private val pinch = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScaleBegin(d: ScaleGestureDetector): Boolean { scale = 1f; return true }
        override fun onScale(d: ScaleGestureDetector): Boolean { scale *= d.scaleFactor; return true }
        override fun onScaleEnd(d: ScaleGestureDetector) { onPinch(scale) }
    })
    private val taps = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onSingleTapConfirmed(e: MotionEvent): Boolean { onTap(); return true }
    })

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        pinch.onTouchEvent(ev)
        if (!pinch.isInProgress) taps.onTouchEvent(ev)
        return super.dispatchTouchEvent(ev)
    }
}
