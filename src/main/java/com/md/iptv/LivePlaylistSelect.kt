/*
 * Callback that records a filtered playlist and then starts playing the picked item through the
 * shared current state.
 */
package com.md.iptv

import androidx.compose.runtime.MutableState

internal class LivePlaylistSelect(
                        private val st: AppState,
                        private val current: MutableState<Play?>,
                    ) : Function2<Item, List<Item>, Unit> {
                        /**
                         * Only items whose kind is "live" are kept, so a picked item of another
                         * kind still plays but is not in st.playlist.
                         */
                        override fun invoke(item: Item, pl: List<Item>) { st.playlist = pl.filter { x -> x.kind == "live" }; current.value = Play(item) }
                    }
