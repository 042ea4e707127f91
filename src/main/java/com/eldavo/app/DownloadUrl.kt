package com.eldavo.app

import com.eldavo.app.net.DownloadSource

/** Download URL: the user’s own endpoint if they set one, else one resolved by DownloadSource. */
internal fun MainViewModel.downloadUrl(): String = customDownloadUrl() ?: DownloadSource.resolve()
