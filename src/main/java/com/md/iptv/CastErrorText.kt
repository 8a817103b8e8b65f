/*
 * Plain words for a Cast receiver's detailed error code (grouped by hundreds: media, network,
 * manifest, segment), naming the TV; a null code gives the general sentence.
 */
package com.md.iptv

fun castErrorText(code: Int?, tvName: String?): String {
    val tv = tvName?.takeIf { it.isNotBlank() } ?: "The TV"
    val why = when (code?.div(100)) {
        1 -> "cannot play this kind of video"
        3 -> "could not fetch the stream from the phone"
        4 -> "could not read the stream's playlist"
        5, 6 -> "could not read the stream's segments"
        else -> "stopped playing this stream"
    }
    return "$tv $why. Try \"Cast to another TV\", or keep watching on the phone." + (code?.let { " (code $it)" } ?: "")
}
