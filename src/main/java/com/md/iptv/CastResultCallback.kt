/*
 * Result handler for Cast load requests: a successful result changes nothing, and any failure sets
 * castFailed to a fixed message.
 */
package com.md.iptv

import androidx.compose.runtime.MutableState
import com.google.android.gms.cast.framework.media.RemoteMediaClient
import com.google.android.gms.common.api.ResultCallback

// Tells the user when the TV rejects a load request.
class CastResultCallback(
    private val castFailed: MutableState<String?>
) : ResultCallback<RemoteMediaClient.MediaChannelResult> {
  override fun onResult(res: RemoteMediaClient.MediaChannelResult) {
    // Returning on success leaves any earlier failure message in place.
    if (res.status.isSuccess) return
    val code = res.status.statusCode
    // Every failure gets the same text; only the status code at the end changes.
    castFailed.value =
      "The TV could not play this stream. It may not support this kind of video. Try \"Cast to another TV\", or keep watching on the phone. (code $code)"
  }
}
