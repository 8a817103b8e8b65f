/*
 * Adapts a per-file key function to index lookup by passing items[index] to it.
 */
package com.md.iptv

class DownloadsSavedKey(
    private val key: Function1<SavedFile, Any>,
    private val items: List<SavedFile>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
