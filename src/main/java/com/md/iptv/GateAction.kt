/*
 * Calls gate.ask with group g and a SetGroupAction that selects g when run.
 */
package com.md.iptv

import androidx.compose.runtime.MutableState

internal class GateAction(
    private val gate: Gate,
    private val g: String,
    private val group: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        gate.ask(g, SetGroupAction(g, group))
    }
}
