/*
 * Maps a lazy-list index to the content type that contentType gives for that item.
 */
package com.eldavo.app.ui.screens

import com.eldavo.app.net.ProbeTarget

private class ItemContentType(
    val contentType: (item: ProbeTarget) -> Any?,
    val items: List<ProbeTarget>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
