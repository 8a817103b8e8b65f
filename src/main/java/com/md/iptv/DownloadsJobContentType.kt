/*
 * Maps a list index to the content type of that job, which may be null.
 */
package com.md.iptv

class DownloadsJobContentType(
    private val contentType: Function1<HlsDl.Job, Any?>,
    private val items: List<HlsDl.Job>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
