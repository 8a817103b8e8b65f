/*
 * The address to open or download for an item: with no portal the item's own url, else the
 * portal's playable address (Stalker items go through create_link).
 */
package com.md.iptv

suspend fun Portal?.streamUrl(item: Item): String = if (this == null) item.url else playable(this, item)
