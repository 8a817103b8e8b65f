/*
 * Chip that clears the category filter. It shows as selected when holder.cat is null, and clicking
 * it sets holder.cat back to null.
 */
package com.md.iptv

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

internal class AllCatChip(private val holder: VodHolder) {
                /**
                 * Clicking while already selected writes null again, so the chip never toggles
                 * off.
                 */
                @Composable operator fun invoke() { FilterChip(
                    selected = holder.cat == null, onClick = { holder.cat = null },
                    label = { Text("All") }, modifier = Modifier.tvFocus()
                ) }
            }
