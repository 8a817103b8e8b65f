/*
 * Picks the action from the job's state string at call time, so one callback suits every state.
 */
package com.md.iptv

/** Cancels a waiting or running job, otherwise removes it from the job list. */
internal class CancelOrRemoveJobAction(private val job: HlsDl.Job) : () -> Unit {
    override fun invoke() {
        // Only the exact strings "waiting" and "running" cancel; any other state removes the job.
        if (job.state == "waiting" || job.state == "running") HlsDl.cancel(job)
        else HlsDl.jobs.remove(job)
    }
}
