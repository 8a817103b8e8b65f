/*
 * Stand-in for com.google.android.gms.common.api (the Google Cast framework can't be had here):
 * the result types a Cast load request answers with.
 */
package com.google.android.gms.common.api

/** Outcome of a request; 0 (or below) is success. */
class Status(val statusCode: Int) {
    val isSuccess: Boolean get() = statusCode <= 0
}

interface ResultCallback<R> {
    fun onResult(result: R)
}

/** A request's answer; a test delivers it with setResult, the callback gets it once both are set. */
class PendingResult<R> {
    private var cb: ResultCallback<R>? = null
    private var result: R? = null

    fun setResultCallback(callback: ResultCallback<R>) { cb = callback; deliver() }

    fun setResult(r: R) { result = r; deliver() }

    private fun deliver() { val c = cb ?: return; val r = result ?: return; cb = null; c.onResult(r) }
}
