/*
 * Loads NetProxy settings at process start and makes Coil's image loader share Api.http, with
 * crossfade enabled.
 */
package com.md.iptv

import android.app.Application
import coil.ImageLoader
import coil.ImageLoaderFactory

class MdApp : Application(), ImageLoaderFactory {
    override fun onCreate() { super.onCreate(); NetProxy.load(this) }
    override fun newImageLoader(): ImageLoader =
        ImageLoader.Builder(this).okHttpClient(Api.http).crossfade(true).build()
}
