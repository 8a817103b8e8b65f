/*
 * Callback that wraps the picked item in a new Play and makes it current. It takes no list and
 * never touches st.playlist.
 */
package com.md.iptv

import androidx.compose.runtime.MutableState

internal class VodPlaySelect(
                        private val current: MutableState<Play?>,
                    ) : Function1<Item, Unit> {
                        override fun invoke(item: Item) { current.value = Play(item) }
                    }
