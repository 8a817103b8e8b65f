/*
 * Coroutine body that reloads the app state with the true flag, ignoring its receiving scope.
 */
package com.md.iptv

import kotlinx.coroutines.CoroutineScope

internal class ReloadAction(
    private val st: AppState,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(coroutineScope: CoroutineScope) {
        st.reload(true)
    }
}
