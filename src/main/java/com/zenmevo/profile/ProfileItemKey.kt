/*
 * Maps a list index to a key by passing that element to the key function.
 */
package com.zenmevo.profile

internal class ProfileItemKey(
    private val items: List<Any>,
    private val key: (Int, Any) -> Any,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
