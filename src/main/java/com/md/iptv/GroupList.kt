/*
 * Supplies LazyColumn content that emits one GroupItem row per group name, passing the shared
 * selection state.
 */
package com.md.iptv

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState

internal class GroupList(private val groups:List<String>, private val unlocked:Boolean, private val group:MutableState<String>):(LazyListScope)->Unit{
  /**
   * Each name is the row key, so group names must be unique, as LazyColumn rejects duplicate keys.
   */
  override fun invoke(lazyColumn:LazyListScope){ lazyColumn.items(groups.size, key={ groups[it] }){ GroupItem(groups, unlocked, group, it) } }
}
