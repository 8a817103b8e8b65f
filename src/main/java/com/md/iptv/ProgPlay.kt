/*
 * Callback that plays an item together with an optional Prog. A null Prog is passed to Play as is.
 */
package com.md.iptv

import androidx.compose.runtime.MutableState

internal class ProgPlay(
                        private val current: MutableState<Play?>,
                    ) : Function2<Item, Prog?, Unit> {
                        override fun invoke(item: Item, p: Prog?) { current.value = Play(item, p) }
                    }
