/*
 * Opens one fixed item through the supplied open handler when invoked.
 */
package com.md.iptv

class VodScreenOpenAction(private val open: (Item) -> Unit, private val item: Item) : () -> Unit {
    override fun invoke() = open(item)
}
