/*
 * Callback that saves the portal list minus this portal, then runs reload once saving returns.
 */
package com.md.iptv

class RemovePortalAction(
    private val state: AppState,
    private val portal: Portal,
    private val reload: () -> Unit,
) : () -> Unit {
    override fun invoke() { state.savePortals(state.portals - portal); reload() }
}
