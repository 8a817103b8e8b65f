/*
 * Callback that wraps the picked item in a new Play and stores it as current.
 */
package com.md.iptv

import androidx.compose.runtime.MutableState

internal class PlaySelect(
    private val current: MutableState<Play?>,
) : Function1<Item, Unit> {
    override fun invoke(item: Item) { current.value = Play(item) }
}
