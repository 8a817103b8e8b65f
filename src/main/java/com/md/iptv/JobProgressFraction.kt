/*
 * Computes job progress on demand from done and total; e.g. done 5, total 20 gives 0.25.
 */
package com.md.iptv

/** Fraction of the job done, or 0 when there is no total. */
internal class JobProgressFraction(private val job: HlsDl.Job) : () -> Float {
    override fun invoke(): Float =
        if (job.total > 0) job.done.toFloat() / job.total else 0f
}
