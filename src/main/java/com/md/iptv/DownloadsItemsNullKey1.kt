/*
 * Key function that ignores its job argument and always returns null.
 */
package com.md.iptv

object DownloadsItemsNullKey1 : Function1<HlsDl.Job, Nothing?> {
    override fun invoke(it: HlsDl.Job): Nothing? = null
}
