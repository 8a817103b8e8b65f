/*
 * Sets the holder's category to one fixed category when invoked.
 */
package com.md.iptv

class SelectCatAction(private val holder: VodHolder, private val cat: Api.VodCat) : () -> Unit {
    override fun invoke() {
        holder.cat = cat
    }
}
