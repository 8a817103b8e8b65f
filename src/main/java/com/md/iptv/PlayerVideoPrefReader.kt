/*
 * Adapts Store.str to a (key, default) function so FitMode.load can read preferences.
 */
package com.md.iptv

import android.content.Context

class PlayerVideoPrefReader(
    val ctx: Context
) : (String, String) -> String {
    override fun invoke(k: String, d: String): String {
        return Store.str(ctx, k, d)
    }
}
