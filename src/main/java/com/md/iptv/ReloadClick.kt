/*
 * Click handler that launches a coroutine in the given scope to run st.reload(true), so invoke
 * returns before the reload finishes.
 */
package com.md.iptv

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ReloadClick(
    private val scope: CoroutineScope,
    private val st: AppState,
) : Function0<Unit> {
    override fun invoke() {
         scope.launch { st.reload(true) }
    }
}
