/*
 * A selectable category chip for Browser's chip row: a FilterChip with the text as its label and
 * the remote focus border.
 */
package com.md.iptv

import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Composable
fun Chip(text: String, selected: Boolean = false, onClick: () -> Unit) {
    FilterChip(selected = selected, onClick = onClick, label = { Text(text) }, modifier = Modifier.tvFocus())
}
