/*
 * Click action that passes the category's title to gate.ask and assigns holder.cat inside the
 * callback.
 */
package com.md.iptv

internal class AskCatAction(
                private val gate: Gate, private val cat: Api.VodCat, private val holder: VodHolder
            ) : () -> Unit {
                override fun invoke() { gate.ask(cat.title) { holder.cat = cat } }
            }
