/*
 * Holds one host's DNS timings and addresses; avg, min and max read 0.0 when no round succeeded.
 */
package com.eldavo.app.net

data class DnsResult(val host: String, val timesMs: List<Double>,
                     val addresses: List<String>, val error: String? = null) {
    val avgMs get() = if (timesMs.isEmpty()) 0.0 else timesMs.average()
    val minMs get() = timesMs.minOrNull() ?: 0.0
    val maxMs get() = timesMs.maxOrNull() ?: 0.0
}
