/*
 * Text that shows a category's title, held to a single line so long titles are cut short.
 */
package com.md.iptv

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class CatTitleLabel(private val cat: Api.VodCat) : @Composable () -> Unit {
                @Composable override fun invoke() {
                    Text(cat.title, maxLines = 1)
                }
            }
