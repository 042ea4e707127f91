/*
 * Turns a lazy-list index into a key by calling key with the index and its item.
 */
package com.eldavo.app.ui.screens

import com.eldavo.app.net.ProbeTarget

private class IndexedItemKey(
    val key: (index: Int, item: ProbeTarget) -> Any,
    val items: List<ProbeTarget>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
