package com.md.iptv

/**
 * Returns null for every index, so all cards share one content type.
 */
class CarouselIndexedContentTypeFunction(
    private val items: List<HomeCard>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
