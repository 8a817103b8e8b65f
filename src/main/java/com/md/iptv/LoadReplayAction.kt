/*
 * Click callback that starts an asynchronous replay load in the given scope. It does nothing when
 * no portal is set.
 */
package com.md.iptv

import kotlinx.coroutines.launch

internal class LoadReplayAction(
    private val portal: Portal?,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val item: Item,
    private val replay: androidx.compose.runtime.MutableState<List<Prog>>,
) : Function0<Unit> {
    override fun invoke() {
        if (portal != null) {
            scope.launch { loadReplay(portal, item, replay) }
        }
    }
}
