/*
 * Reads link info from the inspector, giving null if the read throws.
 */
package com.eldavo.app

import com.eldavo.app.data.WifiLinkInfo

internal suspend fun MainViewModel.loadLinkInfo(): WifiLinkInfo? =
    runCatching { inspector.linkInfo() }.getOrNull()
