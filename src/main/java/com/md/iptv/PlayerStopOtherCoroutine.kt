/*
 * A coroutine body that saves the other device's playback position into castPos, then stops
 * playback there.
 */
package com.md.iptv

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class PlayerStopOtherCoroutine(
    val d: LanDevice,
    val castPos: MutableState<Long>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
            // A null position leaves castPos as it was.
            LanCast.position(d)?.let { castPos.value = it }
            LanCast.stop(d)

    }

}
