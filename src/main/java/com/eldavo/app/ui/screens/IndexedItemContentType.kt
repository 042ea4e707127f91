package com.eldavo.app.ui.screens

import com.eldavo.app.net.ProbeTarget

// Indexed items have no content type; the item is still looked up.
private class IndexedItemContentType(
    val items: List<ProbeTarget>
) : (Int) -> Any? {
    /**
     * The looked-up item is discarded, but an out-of-range index still throws.
     */
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
