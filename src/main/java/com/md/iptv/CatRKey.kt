/*
 * Keys a category as "r" plus its id, so id 7 gives "r7".
 */
package com.md.iptv

internal object CatRKey : (Api.VodCat) -> String {
    override fun invoke(c: Api.VodCat): String = "r" + c.id
}
