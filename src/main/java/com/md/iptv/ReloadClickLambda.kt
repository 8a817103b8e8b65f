/*
 * Click handler that launches a coroutine in the given scope to run st.reload(true), so invoke
 * returns before the reload finishes.
 */
package com.md.iptv

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Lambda

internal class ReloadClickLambda(
    private val scope: CoroutineScope,
    private val st: AppState,
) : Lambda<Unit>(0), Function0<Unit> {
    override fun invoke() {
         scope.launch { st.reload(true) }
    }
}
