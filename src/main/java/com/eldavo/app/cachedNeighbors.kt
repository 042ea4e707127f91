/*
 * Returns the inspector's cached scan, or an empty list if it throws.
 */
package com.eldavo.app

import com.eldavo.app.data.NeighborAp

internal suspend fun MainViewModel.cachedNeighbors(): List<NeighborAp> =
    runCatching { inspector.cachedScan() }.getOrDefault(emptyList())
