/*
 * Launches a subtitle search for the current query and language, reporting progress via busy and
 * the outcome via results or msg.
 */
package com.md.iptv

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SubtitleSearchAction(
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val msg: MutableState<String?>,
    private val key: String,
    private val q: MutableState<String>,
    private val lang: MutableState<String>,
    private val results: MutableState<List<Subs.Result>>,
) : Function0<Unit> {
    override fun invoke() {
        // Raised and msg cleared before launching, so the UI reflects the search immediately.
        busy.value = true
        msg.value = null
        scope.launch {
            try {
                results.value = Subs.search(key, q.value, lang.value)
                if (results.value.isEmpty()) msg.value = "No subtitles found."
            } catch (e: Exception) { msg.value = Api.friendly(e.message) }
            // Cleared after either outcome, since exceptions are caught above.
            busy.value = false
        }
    }
}
