/*
 * Callback that plays an item together with an optional Prog. A null Prog is passed to Play as is.
 */
package com.md.iptv

import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Lambda

internal class ProgPlayLambda(
                        private val current: MutableState<Play?>,
                    ) : Lambda<Unit>(2), Function2<Item, Prog?, Unit> {
                        override fun invoke(it: Item, p: Prog?) = run { current.value = Play(it, p) }
                    }
