package com.md.iptv

/**
 * Builds each item's key from its index and its card using key.
 */
class CarouselIndexedKeyFunction(
    private val key: (Int, HomeCard) -> Any,
    private val items: List<HomeCard>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
