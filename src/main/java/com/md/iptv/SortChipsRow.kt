/*
 * Adds two sort chips to a lazy row, and each one writes its own key into holder.sortBy when
 * clicked.
 */
package com.md.iptv

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FiberNew
import androidx.compose.material.icons.filled.SortByAlpha
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * A chip shows as selected when its key equals holder.sortBy, so any value other than "added" or
 * "name" leaves both chips unselected.
 */
private class SortChipsRow(private val holder: VodHolder) : (androidx.compose.foundation.lazy.LazyListScope) -> Unit {
            override fun invoke(lazyRow: androidx.compose.foundation.lazy.LazyListScope) {
                // Clicking "Latest" while it is already selected writes "added" again, so the chip
                // never toggles off.
                lazyRow.item { FilterChip(
                    selected = holder.sortBy == "added", onClick = { holder.sortBy = "added" },
                    label = { Text("Latest") }, modifier = Modifier.tvFocus(),
                    leadingIcon = { Icon(Icons.Filled.FiberNew, null, Modifier.size(16.dp)) }
                ) }
                // "A–Z" stores "name". The two chips act as exclusive options only because both
                // compare against the same shared field.
                lazyRow.item { FilterChip(
                    selected = holder.sortBy == "name", onClick = { holder.sortBy = "name" },
                    label = { Text("A–Z") }, modifier = Modifier.tvFocus(),
                    leadingIcon = { Icon(Icons.Filled.SortByAlpha, null, Modifier.size(16.dp)) }
                ) }
            }
        }
