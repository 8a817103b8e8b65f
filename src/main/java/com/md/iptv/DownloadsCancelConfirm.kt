/*
 * Callback that cancels a pending series delete by clearing the shared name; files and saved
 * records are left untouched.
 */
package com.md.iptv

import androidx.compose.runtime.MutableState

/**
 * Dismisses the “delete this series?” confirmation dialog without deleting anything.
 *
 * [confirmShow] holds the name of the show being deleted (or null when no delete is pending);
 * setting it to null hides the confirmation.
 *
 * @param confirmShow Backing state for the show-being-deleted name.
 */
class DownloadsCancelConfirm(
    private val confirmShow: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // No other state changes, so the dialog can reopen later for the same show.
        confirmShow.value = null
    }
}
