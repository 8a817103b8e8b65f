/*
 * Shows "Categories" with the current list size; for example, a list of 12 gives "Categories
 * (12)".
 */
package com.md.iptv

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class CategoryCountLabel(private val cats: MutableState<List<Api.VodCat>>) : @Composable () -> Unit {
                @Composable override fun invoke() = Text("Categories (${cats.value.size})")
            }
