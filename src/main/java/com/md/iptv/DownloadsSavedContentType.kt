/*
 * Maps a list index to the content type of that saved file, which may be null.
 */
package com.md.iptv

class DownloadsSavedContentType(
    private val contentType: Function1<SavedFile, Any?>,
    private val items: List<SavedFile>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
