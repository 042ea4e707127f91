/*
 * Loads the catalog's initial targets; null means the call threw, not "empty".
 */
package com.eldavo.app

import com.eldavo.app.net.ProbeTarget

internal suspend fun MainViewModel.loadInitialTargets(): List<ProbeTarget>? =
    runCatching { catalog.initial() }.getOrNull()
