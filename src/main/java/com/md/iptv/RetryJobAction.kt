/*
 * Packages a retry of one job as a no-argument callback holding context and job.
 */
package com.md.iptv

import android.content.Context

/** Retries the job. */
internal class RetryJobAction(private val ctx: Context, private val job: HlsDl.Job) : () -> Unit {
    override fun invoke() {
        HlsDl.retry(ctx, job)
    }
}
