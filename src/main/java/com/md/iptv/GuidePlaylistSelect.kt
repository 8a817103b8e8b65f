/*
 * Callback that narrows the given list to items of kind "live", stores the result in st.playlist,
 * and then plays the picked item.
 */
package com.md.iptv

import androidx.compose.runtime.MutableState

internal class GuidePlaylistSelect(
                        private val st: AppState,
                        private val current: MutableState<Play?>,
                    ) : Function2<Item, List<Item>, Unit> {
                        /**
                         * A list with no "live" items leaves st.playlist empty, but the picked
                         * item still becomes current.
                         */
                        override fun invoke(item: Item, pl: List<Item>) { st.playlist = pl.filter { x -> x.kind == "live" }; current.value = Play(item) }
                    }
