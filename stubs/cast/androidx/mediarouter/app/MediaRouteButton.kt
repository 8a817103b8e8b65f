/*
 * Stand-in for androidx.mediarouter's MediaRouteButton (not served by the registry here): a plain
 * view the app puts in its bar, measured as an icon button (48dp square) like the real one. No
 * route is ever found, so pressing it does nothing.
 */
package androidx.mediarouter.app

import android.content.Context
import android.view.View

class MediaRouteButton(context: Context) : View(context) {
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val size = (48 * resources.displayMetrics.density).toInt()
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec))
    }
}
