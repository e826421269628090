package com.zenmevo.profile

internal class ProfileItemContentType(
    private val items: List<Any>,
) : (Int) -> Any? {
    // Items carry no content type; the element is still read by index.
    override fun invoke(index: Int): Any? {
        // An out-of-range index throws here instead of quietly returning null.
        items[index]
        return null
    }
}
