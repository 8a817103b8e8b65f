/*
 * Stand-in for androidx.mediarouter's MediaRouteButton (not served by the registry here): a plain
 * view the app puts in its bar. No route is ever found, so pressing it does nothing.
 */
package androidx.mediarouter.app

import android.content.Context
import android.view.View

class MediaRouteButton(context: Context) : View(context)
