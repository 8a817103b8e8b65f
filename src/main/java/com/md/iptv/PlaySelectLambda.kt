/*
 * Callback that wraps the picked item in a new Play and stores it as current.
 */
package com.md.iptv

import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Lambda

internal class PlaySelectLambda(
    private val current: MutableState<Play?>,
) : Lambda<Unit>(1), Function1<Item, Unit> {
    override fun invoke(it: Item) = run { current.value = Play(it) }
}
