/*
 * Returns its String argument unchanged, for use where a text-mapping function is required.
 */
package com.md.iptv

private object CategoryIdentity : (String) -> String {
    override fun invoke(category: String): String = category
}
