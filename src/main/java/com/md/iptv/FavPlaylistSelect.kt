/*
 * Callback that sets st.playlist to the given list's "live" items and then plays the picked item
 * through current.
 */
package com.md.iptv

import androidx.compose.runtime.MutableState

internal class FavPlaylistSelect(
                        private val st: AppState,
                        private val current: MutableState<Play?>,
                    ) : Function2<Item, List<Item>, Unit> {
                        /**
                         * For example, given a list of three items where one has kind "vod",
                         * st.playlist holds the other two.
                         */
                        override fun invoke(item: Item, pl: List<Item>) { st.playlist = pl.filter { x -> x.kind == "live" }; current.value = Play(item) }
                    }
