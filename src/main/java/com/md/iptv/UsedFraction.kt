/*
 * Supplies a bar fraction as a lambda; `used` is fixed at construction while free space is re-read
 * on every call.
 */
package com.md.iptv

import androidx.compose.runtime.MutableState

/** Bytes used by our downloads → fraction of (used + free on this disk). */
internal class UsedFraction(
    private val used: Long,
    private val free: MutableState<Long>
) : () -> Float {
    override fun invoke(): Float {
        val total = used + free.value
        // Zero total gives 0 instead of dividing; e.g. used 300, free 700 gives 0.3.
        return if (total > 0) used.toFloat() / total else 0f
    }
}
