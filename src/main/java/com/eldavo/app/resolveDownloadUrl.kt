/*
 * Prefers the custom download URL, resolving DownloadSource only when that is null.
 */
package com.eldavo.app

import com.eldavo.app.net.DownloadSource

internal suspend fun MainViewModel.resolveDownloadUrl(): String =
    customDownloadUrl() ?: DownloadSource.resolve()
