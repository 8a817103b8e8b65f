/*
 * Action that sets the given manage flag to true; nothing here sets it back to false.
 */
package com.md.iptv

import androidx.compose.runtime.MutableState

internal class ShowManageAction(private val manage: MutableState<Boolean>) : () -> Unit {
                override fun invoke() { manage.value = true }
            }
