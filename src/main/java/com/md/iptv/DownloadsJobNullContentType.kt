/*
 * Content-type function that ignores its job argument and always returns null.
 */
package com.md.iptv

object DownloadsJobNullContentType : Function1<HlsDl.Job, Nothing?> {
    override fun invoke(job: HlsDl.Job): Nothing? = null
}
