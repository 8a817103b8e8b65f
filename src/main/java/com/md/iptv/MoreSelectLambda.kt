/*
 * Callback that stores the given string in the more state, replacing its previous value.
 */
package com.md.iptv

import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Lambda

internal class MoreSelectLambda(
    private val more: MutableState<String>,
) : Lambda<Unit>(1), Function1<String, Unit> {
    override fun invoke(it: String) = run { more.value = it }
}
