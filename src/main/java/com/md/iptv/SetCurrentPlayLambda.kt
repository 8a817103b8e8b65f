/*
 * Callback that stores the given Play in the shared current state, replacing any earlier value.
 */
package com.md.iptv

import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Lambda

internal class SetCurrentPlayLambda(
    private val current: MutableState<Play?>,
) : Lambda<Unit>(1), Function1<Play, Unit> {
    override fun invoke(it: Play) = run { current.value = it }
}
