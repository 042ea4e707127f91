package com.eldavo.app

import android.os.Looper
import android.os.SystemClock
import androidx.compose.ui.test.MainTestClock
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import java.time.Duration

/**
 * Drives Robolectric's paused main looper and fake clock in step with the wall clock until [done] is true
 * (checked after every slice) or [timeoutMs] of real time pass; returns the real milliseconds it took.
 * Each slice: move SystemClock forward to (fake start + real time elapsed), running every Main task that falls
 * due on the way (idleFor), then Thread.sleep(sliceMs) so IO threads, sockets and non-Main delays progress.
 * Under a compose rule, pass [composeClock] = composeRule.mainClock to move composition-scoped time
 * (LaunchedEffect delays, animations) in step too; the app's ViewModel/Main code does not need it.
 * The Choreographer is paused meanwhile: unpaused, each frame that an endless animation (a progress spinner)
 * asks for moves the clock on by itself, and the fake clock races ahead of real time.
 */
fun runInRealTime(
    timeoutMs: Long = 10_000,
    sliceMs: Long = 10,
    composeClock: MainTestClock? = null,
    done: () -> Boolean,
): Long {
    val mainLooper = shadowOf(Looper.getMainLooper())
    val wall0 = System.nanoTime()
    val fake0 = SystemClock.uptimeMillis()
    val choreographerPaused = ShadowChoreographer.isPaused()
    ShadowChoreographer.setPaused(true)
    try {
        while (true) {
            val realMs = (System.nanoTime() - wall0) / 1_000_000
            val step = maxOf(0L, fake0 + realMs - SystemClock.uptimeMillis())
            mainLooper.idleFor(Duration.ofMillis(step))
            if (step > 0) composeClock?.advanceTimeBy(step, ignoreFrameDuration = true)
            if (done()) return realMs
            check(realMs < timeoutMs) { "condition not met after $realMs ms of real time" }
            Thread.sleep(sliceMs)
        }
    } finally {
        ShadowChoreographer.setPaused(choreographerPaused)
    }
}
