/*
 * A singleton callback with an empty body, usable wherever a () -> Unit is needed.
 */
package com.md.iptv

// Default for resumeLocalRef: does nothing.
object PlayerResumeLocalRefNoOp : () -> Unit {
    override fun invoke() {
    }

}
