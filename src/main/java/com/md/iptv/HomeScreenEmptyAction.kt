/*
 * Provides a shared callback that does nothing when invoked.
 */
package com.md.iptv

/** Empty action used by HomeScreen. */
internal object HomeScreenEmptyAction : () -> Unit {
    override fun invoke() = Unit
}
