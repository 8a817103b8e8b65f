/*
 * Maps a job to its id prefixed with "j"; e.g. id 7 gives "j7".
 */
package com.md.iptv

/** "j<id>" string for a job. */
internal object JobKey : (HlsDl.Job) -> String {
    override fun invoke(job: HlsDl.Job): String = "j${job.id}"
}
