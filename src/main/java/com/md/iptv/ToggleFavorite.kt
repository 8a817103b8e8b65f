/*
 * Binds one item to AppState so that toggling its favourite works as a plain () -> Unit.
 */
package com.md.iptv

class ToggleFavorite(
    private val appState: AppState,
    private val item: Item
) : () -> Unit {
  override fun invoke() {
    appState.toggleFav(item)
  }
}
