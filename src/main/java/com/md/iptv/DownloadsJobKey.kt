/*
 * Adapts a per-job key function to index lookup by passing items[index] to it.
 */
package com.md.iptv

class DownloadsJobKey(
    private val key: Function1<HlsDl.Job, Any>,
    private val items: List<HlsDl.Job>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
