/*
 * Fetches the programme list for an item and publishes at most six entries that have not yet
 * ended.
 */
package com.md.iptv

import androidx.compose.runtime.MutableState

suspend fun loadUpcoming(
    portal: Portal,
    item: Item,
    upcoming: MutableState<List<Prog>>
): Unit {
  // Keep the next six programmes that haven't ended yet.
  val now = System.currentTimeMillis() / 1000

  // The API order is kept, and an entry ending exactly at now is dropped.
  upcoming.value = programs(item, portal).filter { it.end > now }.take(6)
}
