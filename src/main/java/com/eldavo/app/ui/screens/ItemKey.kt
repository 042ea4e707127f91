/*
 * Maps a lazy-list index to the key that the key function gives its item.
 */
package com.eldavo.app.ui.screens

import com.eldavo.app.net.ProbeTarget

private class ItemKey(
    val key: (item: ProbeTarget) -> Any,
    val items: List<ProbeTarget>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
