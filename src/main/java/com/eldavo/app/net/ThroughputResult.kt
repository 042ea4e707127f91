/*
 * A single throughput result; ok needs more than 0.01 Mbps and no error, and host defaults on an
 * unparsable url.
 */
package com.eldavo.app.net

import java.net.URL

/** 吞吐探测结果。 */
data class ThroughputResult(
    val mbps: Double = 0.0,
    val bytes: Long = 0L,
    val durationMs: Long = 0L,
    val error: String? = null,
    val url: String = "",
) {
    val ok: Boolean get() = mbps > 0.01 && error == null
    val host: String get() = runCatching { URL(url).host }.getOrDefault("")
}
