/*
 * Chip for the active category. It is always drawn as selected, and clicking it sets holder.cat to
 * null.
 */
package com.md.iptv

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

internal class SelectedCatChip(private val holder: VodHolder) {
                /**
                 * The label uses holder.cat!!, which throws when no category is set, so this chip
                 * can only be composed while a category is chosen.
                 */
                @Composable operator fun invoke() { FilterChip(
                    selected = true, onClick = { holder.cat = null },
                    label = { Text(holder.cat!!.title, maxLines = 1) },
                    modifier = Modifier.tvFocus()
                ) }
            }
