/*
 * Writes each string it receives into the shared query state, replacing it.
 */
package com.md.iptv

import androidx.compose.runtime.MutableState

internal class SubtitleQuerySetter(
    private val q: MutableState<String>,
) : Function1<String, Unit> {
    override fun invoke(value: String) { q.value = value }
}
