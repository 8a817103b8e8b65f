/*
 * Holds one shared, nullable key handler; assigning replaces any previous one.
 */
package com.md.iptv

import android.view.KeyEvent

/** Key event handler installed by the Home screen; cleared when it is disposed. */
object KeyHook {
    var handler: ((KeyEvent) -> Boolean)? = null
}
