/*
 * Captures everything loadEpisodes needs, so each invoke runs it again against the same state
 * holders; item may be null and is passed on as it is.
 */
package com.md.iptv

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class RetryEpisodesAction(
    private val portal: Portal,
    private val scope: CoroutineScope,
    private val epBusy: MutableState<Boolean>,
    private val epErr: MutableState<String?>,
    private val item: Item?,
    private val episodes: MutableState<List<Episode>>,
) : () -> Unit {
    override fun invoke() { loadEpisodes(portal, scope, epBusy, epErr, item, episodes) }
}
