/*
 * Publishes elapsed time roughly four times a second until the scope stops being active.
 */
package com.eldavo.app

import android.os.SystemClock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/** Drives [elapsedMs] from [startedAt] (SystemClock.elapsedRealtime) until cancelled. */
internal suspend fun MainViewModel.tickElapsed(scope: CoroutineScope, startedAt: Long) {
    while (scope.isActive) {
        // elapsedRealtime keeps counting through deep sleep, so pauses are included.
        _elapsedMs.value = SystemClock.elapsedRealtime() - startedAt
        // Each tick waits 250 ms, and the delay throws when cancelled, which ends the loop.
        delay(250)
    }
}
