/*
 * Writes each new value into the holder's query as given, without trimming.
 */
package com.md.iptv

class VodQueryChangeAction(private val holder: VodHolder) : (String) -> Unit {
    override fun invoke(value: String) {
        holder.query = value
    }
}
