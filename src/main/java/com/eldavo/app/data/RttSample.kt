package com.eldavo.app.data

/**
 * One latency probe round. [timeMs] counts from the start of the run; a lost round has ok=false
 * and rttMs 0.0. The link fields are the Wi-Fi snapshot taken right after the round, null when no
 * sampler was given.
 */
data class RttSample(
    val index: Int,
    val timeMs: Long,
    val rttMs: Double,
    val ok: Boolean,
    val rssiAtSample: Int? = null,
    val bssidAtSample: String? = null,
    val linkSpeedAtSample: Int? = null,
)
