/*
 * Converts frequencies to Wi-Fi channel numbers using the same MHz ranges as Band, formats
 * numbers, durations and byte counts as display strings, and clamps integers.
 */
package com.eldavo.app.data

fun channelFromFrequency(mhz: Int): Int = when {
    // For example, 2437 MHz gives (2437 - 2407) / 5 = 6, and 2484 MHz is special-cased to channel
    // 14.
    mhz in 2400..2500 -> if (mhz == 2484) 14 else (mhz - 2407) / 5
    mhz in 4900..5925 -> (mhz - 5000) / 5
    mhz in 5926..7125 -> (mhz - 5950) / 5
    else -> 0
}

// ---------- Small formatting helpers ----------
fun Double.fmt0() = String.format("%.0f", this)
fun Double.fmt1() = String.format("%.1f", this)
fun Double.fmt2() = String.format("%.2f", this)
fun Int.msLabel(): String = when {
    this <= 0 -> "—"
    this < 1000 -> "$this ms"
    else -> String.format("%.1f s", this / 1000.0)
}
/**
 * Each unit step divides by 1024, so 1536 bytes gives 1.5 KB.
 */
fun Long.bytesLabel(): String {
    if (this < 1024) return "$this B"
    val kb = this / 1024.0
    if (kb < 1024) return String.format("%.1f KB", kb)
    val mb = kb / 1024.0
    if (mb < 1024) return String.format("%.1f MB", mb)
    return String.format("%.2f GB", mb / 1024.0)
}

fun clamp(v: Int, lo: Int, hi: Int) = minOf(hi, maxOf(lo, v))
