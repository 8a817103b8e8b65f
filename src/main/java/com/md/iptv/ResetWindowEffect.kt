/*
 * Undoes the full-screen window changes when its Compose disposable effect is disposed. It returns
 * the cutout mode to default, sets the orientation from TV mode and shows the system bars again.
 * With a null activity, dispose does nothing.
 */
package com.md.iptv

import android.app.Activity
import android.content.pm.ActivityInfo
import android.os.Build
import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat

internal class ResetWindowEffect(
    private val activity: Activity?,
    private val st: AppState
) : DisposableEffectResult {
    override fun dispose() {
        // restore the normal window look
        activity?.let {
            // Cutout mode exists only from API 28, and the attributes are reassigned so that the
            // window applies the changed values.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) it.window.attributes =
                it.window.attributes.also { lp -> lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT }
            // TV mode stays locked to sensor landscape, while other modes release the orientation
            // lock.
            it.requestedOrientation =
                if (st.tvMode) ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE else ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            WindowCompat.getInsetsController(it.window, it.window.decorView)
                .show(WindowInsetsCompat.Type.systemBars())
        }
    }
}
