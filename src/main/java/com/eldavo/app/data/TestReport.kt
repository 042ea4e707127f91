/*
 * Gathers everything from one test run into one immutable record, with the optional NAT,
 * bufferbloat, DNS, throughput and matrix results left null or empty unless supplied, and derives
 * a readable creation time from the stored timestamp.
 */
package com.eldavo.app.data

import com.eldavo.app.net.BufferbloatResult
import com.eldavo.app.net.DnsResult
import com.eldavo.app.net.MatrixCell
import com.eldavo.app.net.NatResult
import com.eldavo.app.net.ThroughputResult
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** A complete report of one test. */
data class TestReport(
    val id: String,
    val createdAt: Long,
    val targetName: String,
    val targetEndpoint: String,
    /** Transport used. */
    val transport: String,
    val durationMs: Long,
    val stats: RttStats,
    val samples: List<RttSample>,
    val wifi: WifiLinkInfo?,
    val neighbors: List<NeighborAp>,
    val congestion: Int,
    val score: ScoreCard,
    val findings: List<Finding>,
    // optional checks run alongside the test (null or empty by default)
    val nat: NatResult? = null,
    val bufferbloat: BufferbloatResult? = null,
    val dns: List<DnsResult> = emptyList(),
    val throughput: ThroughputResult? = null,
    val matrix: List<MatrixCell> = emptyList()
) {
    /**
     * Reads createdAt as epoch milliseconds and builds a new formatter on every access, using the
     * device's default locale and time zone, so seconds are dropped and the same report can show
     * different labels on differently configured devices.
     */
    val createdAtLabel: String
        get() = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date(createdAt))
}
