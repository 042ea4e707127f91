/*
 * Summarizes a list of RTT samples into loss, latency, spread, jitter, spike and burst-loss
 * figures, all computed by from. Failed samples count only toward loss, streak and window figures,
 * while successful ones supply every latency figure. percentile serves the median and tail figures
 * and can also be called on its own with an already sorted list.
 */
package com.eldavo.app.data

import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.sqrt

data class RttStats(
    val sent: Int = 0,
    val received: Int = 0,
    val lossPct: Double = 0.0,
    val minMs: Double = 0.0,
    val avgMs: Double = 0.0,
    val medianMs: Double = 0.0,
    val p95Ms: Double = 0.0,
    val p99Ms: Double = 0.0,
    val maxMs: Double = 0.0,
    val stdDevMs: Double = 0.0,
    val jitterMs: Double = 0.0,
    val jitterMadMs: Double = 0.0,
    val spikeCount: Int = 0,
    val spikeThresholdMs: Double = 0.0,
    val longestLossStreak: Int = 0,
    val worstLossyWindowPct: Double = 0.0,
) {
    companion object {
        val EMPTY = RttStats()

        fun from(samples: List<RttSample>, windowMs: Long = 10_000L): RttStats {
            // An empty list returns all zeros, so lossPct is 0 rather than undefined.
            if (samples.isEmpty()) return EMPTY

            val ok = samples.filter { it.ok }
            val sent = samples.size
            val received = ok.size
            val lossPct = if (sent == 0) 0.0 else ((sent - received) * 100.0 / sent)

            // With no replies there is nothing to sort, so latency fields stay 0 and the window
            // figure is 100 even when there are fewer than five samples.
            if (received == 0) {
                return RttStats(
                    sent = sent, received = 0, lossPct = 100.0,
                    longestLossStreak = longestStreak(samples),
                    worstLossyWindowPct = 100.0,
                )
            }

            // The sorted copy feeds min, max and percentiles; the jitter loops use ok in its
            // original order, because sorting would hide changes from one sample to the next.
            val rtts = ok.map { it.rttMs }.sorted()
            val avg = rtts.average()
            // Population variance: it divides by n, not n - 1.
            val variance = rtts.sumOf { (it - avg) * (it - avg) } / rtts.size
            val stdDev = sqrt(variance)

            // Smoothed jitter: moving average of consecutive RTT differences with gain 1/16
            var jitter = 0.0
            for (i in 1 until ok.size) {
                val d = abs(ok[i].rttMs - ok[i - 1].rttMs)
                // Each step moves jitter 1/16 of the way toward the newest difference; starting
                // from 0, a 16 ms difference gives 1 ms.
                jitter += (d - jitter) / 16.0
            }
            // Mean absolute difference (simple jitter)
            var jitterMad = 0.0
            for (i in 1 until ok.size) jitterMad += abs(ok[i].rttMs - ok[i - 1].rttMs)
            if (ok.size > 1) jitterMad /= (ok.size - 1)

            val median = percentile(rtts, 50.0)
            // With a median of 20 the threshold is max(32, 55) = 55 ms; with a median of 100 it is
            // max(160, 135) = 160 ms, so the fixed 35 ms margin sets the threshold at low latency.
            val spikeThreshold = maxOf(median * 1.6, median + 35.0)
            val spikeCount = ok.count { it.rttMs > spikeThreshold }

            // Worst rolling window: windows of ~windowMs containing >=5 samples
            val times = samples.map { it.timeMs }
            var worst = 0.0
            var lo = 0
            for (hi in samples.indices) {
                // lo only moves forward, dropping samples from the left until the window spans at
                // most windowMs; this expects timeMs not to decrease along the list.
                while (times[hi] - times[lo] > windowMs) lo++
                val slice = samples.subList(lo, hi + 1)
                // Windows of fewer than five samples are skipped, so one loss among two samples
                // cannot register as 50%.
                if (slice.size >= 5) {
                    val lossy = slice.count { !it.ok } * 100.0 / slice.size
                    if (lossy > worst) worst = lossy
                }
            }

            return RttStats(
                sent = sent,
                received = received,
                lossPct = lossPct,
                minMs = rtts.first(),
                avgMs = avg,
                medianMs = median,
                p95Ms = percentile(rtts, 95.0),
                p99Ms = percentile(rtts, 99.0),
                maxMs = rtts.last(),
                stdDevMs = stdDev,
                jitterMs = jitter,
                jitterMadMs = jitterMad,
                spikeCount = spikeCount,
                spikeThresholdMs = spikeThreshold,
                longestLossStreak = longestStreak(samples),
                worstLossyWindowPct = worst,
            )
        }

        /**
         * Returns the longest run of consecutive failed samples in list order; any success resets
         * the current run to 0.
         */
        private fun longestStreak(samples: List<RttSample>): Int {
            var best = 0
            var cur = 0
            for (s in samples) {
                if (!s.ok) {
                    cur++
                    if (cur > best) best = cur
                } else cur = 0
            }
            return best
        }

        fun percentile(sorted: List<Double>, p: Double): Double {
            if (sorted.isEmpty()) return 0.0
            if (sorted.size == 1) return sorted[0]
            // Interpolates linearly between neighbouring ranks: with four values and p = 50, rank
            // is 1.5, so the result is the mean of sorted[1] and sorted[2].
            val rank = (p / 100.0) * (sorted.size - 1)
            val lo = floor(rank).toInt()
            val hi = ceil(rank).toInt()
            if (lo == hi) return sorted[lo]
            val frac = rank - lo
            return sorted[lo] * (1 - frac) + sorted[hi] * frac
        }
    }
}
