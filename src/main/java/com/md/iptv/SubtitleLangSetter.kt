/*
 * Stores each received string as the shared language state's new value.
 */
package com.md.iptv

import androidx.compose.runtime.MutableState

internal class SubtitleLangSetter(
    private val lang: MutableState<String>,
) : Function1<String, Unit> {
    override fun invoke(value: String) { lang.value = value }
}
