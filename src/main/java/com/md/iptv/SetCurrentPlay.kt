/*
 * Callback that stores the given Play in the shared current state, replacing any earlier value.
 */
package com.md.iptv

import androidx.compose.runtime.MutableState

internal class SetCurrentPlay(
    private val current: MutableState<Play?>,
) : Function1<Play, Unit> {
    override fun invoke(play: Play) { current.value = play }
}
