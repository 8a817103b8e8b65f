/*
 * Suspending wrapper that calls st.reload(true) for the subscription bar.
 */
package com.md.iptv

internal suspend fun subscriptionBarReload(st: AppState) { st.reload(true) }
