/*
 * Binds one category name so a no-argument click reports it through onPick.
 */
package com.md.iptv

private class CategoryPick(
    private val onPick: (String) -> Unit,
    private val name: String
) : () -> Unit {
    override fun invoke() = onPick(name)
}
