/*
 * Callback that does nothing, for places that need an action with no effect.
 */
package com.md.iptv

object EmptyVodAction : () -> Unit {
    override fun invoke() {}
}
