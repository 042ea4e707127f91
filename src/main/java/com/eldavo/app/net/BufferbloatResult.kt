package com.eldavo.app.net

import com.eldavo.app.data.Quality
import com.eldavo.app.data.RttSample
import com.eldavo.app.data.RttStats

/**
 * Idle, then loaded (download in progress), so the delta reflects bufferbloat.
 * Grading is based on RTT *increase* under load.
 */
data class BufferbloatResult(
    val idle: RttStats = RttStats.EMPTY,
    val loaded: RttStats = RttStats.EMPTY,
    val idleSamples: List<RttSample> = emptyList(),
    val loadedSamples: List<RttSample> = emptyList(),
    val increaseMs: Double = 0.0,   // loaded median - idle median
    val grade: String = "—",
    val quality: Quality = Quality.FAIR,
    val verdict: String = "",
    val downloadMbps: Double = 0.0,
    val error: String? = null,
)
