/*
 * Launches the episode fetch of a series in the given scope through episodesFor (Xtream, or the
 * Stalker episode loader), and sets the busy flag, a plain-words error and the episode list.
 */
package com.md.iptv

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Fetches the episodes of [item]; a null item does nothing. */
internal fun loadEpisodes(
    portal: Portal,
    scope: CoroutineScope,
    epBusy: MutableState<Boolean>,
    epErr: MutableState<String?>,
    item: Item?,
    episodes: MutableState<List<Episode>>,
) {
    val series = item ?: return
    scope.launch {
        epBusy.value = true; epErr.value = null
        try { episodes.value = withContext(Dispatchers.IO) { episodesFor(portal, series) } }
        catch (e: CancellationException) { throw e }
        catch (e: Exception) { epErr.value = Api.friendly(e.message) }
        finally { epBusy.value = false }
    }
}
