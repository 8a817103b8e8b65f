/*
 * Click callback that queues a download of the item's URL. It reads the title state's value when
 * clicked, not when the callback is built.
 */
package com.md.iptv

internal class QueueDownloadAction(
    private val item: Item,
    private val title: androidx.compose.runtime.MutableState<String>,
    private val ctx: android.content.Context,
    private val portal: Portal,
) : Function0<Unit> {
    override fun invoke() {
        playerScreenQueueDownload(item, ctx, portal, item.url, title.value)
    }
}
