/*
 * Shows "Search" followed by the current category's title, or "all Video Club" when no category is
 * set.
 */
package com.md.iptv

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private class VodSearchLabel(private val holder: VodHolder) : @Composable () -> Unit {
        @Composable override fun invoke() { Text("Search " + (holder.cat?.title ?: "all Video Club")) }
    }
