/*
 * Callback that stores a fixed portal in the shared editing state, replacing any earlier value.
 */
package com.md.iptv

import androidx.compose.runtime.MutableState

class EditPortalAction(
    private val portal: Portal,
    private val editing: MutableState<Portal?>,
) : () -> Unit {
    override fun invoke() { editing.value = portal }
}
