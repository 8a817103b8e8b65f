/*
 * Callback that only ever sets the shared proxyOpen flag to true.
 */
package com.md.iptv

import androidx.compose.runtime.MutableState

class ShowProxyAction(private val proxyOpen: MutableState<Boolean>) : () -> Unit {
    override fun invoke() { proxyOpen.value = true }
}
