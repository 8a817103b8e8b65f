/*
 * Content-type function for saved files that ignores its argument and always returns null.
 */
package com.md.iptv

object DownloadsSavedNullContentType : Function1<SavedFile, Nothing?> {
    override fun invoke(file: SavedFile): Nothing? = null
}
