/*
 * Keys a category as "p" plus its id, so id 7 gives "p7".
 */
package com.md.iptv

internal object CatPKey : (Api.VodCat) -> String {
    override fun invoke(c: Api.VodCat): String = "p" + c.id
}
