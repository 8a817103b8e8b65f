/*
 * Packages the portal, scope, busy and error state, the nullable item and the episodes target into
 * a no-argument function that calls loadEpisodes with them.
 */
package com.md.iptv

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class LoadEpisodesAction(
    private val portal: Portal,
    private val scope: CoroutineScope,
    private val epBusy: MutableState<Boolean>,
    private val epErr: MutableState<String?>,
    private val item: Item?,
    private val episodes: MutableState<List<Episode>>,
) : () -> Unit {
    override fun invoke() { loadEpisodes(portal, scope, epBusy, epErr, item, episodes) }
}
