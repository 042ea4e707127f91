/*
 * Runs the tester's download against the URL returned by resolveDownloadUrl, passing the fixed
 * arguments 10_000L and 4 unchanged.
 */
package com.eldavo.app

import com.eldavo.app.net.ThroughputResult
import com.eldavo.app.net.ThroughputTester

internal suspend fun MainViewModel.throughputDown(tester: ThroughputTester): ThroughputResult =
    tester.download(resolveDownloadUrl(), 10_000L, 4)
