/*
 * Asks the catalog to refresh stale targets; null if the call threw.
 */
package com.eldavo.app

import com.eldavo.app.net.ProbeTarget

internal suspend fun MainViewModel.loadRemoteTargets(): List<ProbeTarget>? =
    runCatching { catalog.refreshIfStale() }.getOrNull()
