/*
 * Tests for RttStats.percentile and for the statistics RttStats.from derives from a sample list:
 * loss, median, two jitter measures, the worst windowed loss and the longest loss streak. The s
 * helper marks a sample lost by passing null, which stores 0.0 with ok = false, and spaces samples
 * 1000 ms apart unless t is given.
 */
package com.eldavo.app.data

import org.junit.Assert.assertEquals
import org.junit.Test

class RttStatsTest {

    private fun s(i: Int, rtt: Double?, t: Long = i * 1000L) =
        RttSample(index = i, timeMs = t, rttMs = rtt ?: 0.0, ok = rtt != null)

    @Test
    fun percentileInterpolatesLinearlyOnRank() {
        val five = listOf(10.0, 20.0, 30.0, 40.0, 50.0)
        // rank 3.8 -> 0.2*40 + 0.8*50
        assertEquals(48.0, RttStats.percentile(five, 95.0), 1e-9)
        assertEquals(30.0, RttStats.percentile(five, 50.0), 1e-9)
        // For two values, rank 0.5 lands halfway between 10 and 20.
        assertEquals(15.0, RttStats.percentile(listOf(10.0, 20.0), 50.0), 1e-9)
        // A single value is returned for any percentile.
        assertEquals(7.0, RttStats.percentile(listOf(7.0), 99.0), 1e-9)
        assertEquals(0.0, RttStats.percentile(emptyList(), 50.0), 1e-9)
    }

    @Test
    fun jitterFollowsArrivalOrderAndSkipsLostSamples() {
        // Received in order 10, 30, 20 with a loss between 10 and 30: diffs 20 then 10.
        val st = RttStats.from(listOf(s(0, 10.0), s(1, null), s(2, 30.0), s(3, 20.0)))
        // Jitter starts at 0 and moves one sixteenth of the way toward each new absolute
        // difference, so after the first difference of 20 it is 1.25.
        val afterFirst = 20.0 / 16.0
        assertEquals(afterFirst + (10.0 - afterFirst) / 16.0, st.jitterMs, 1e-9)
        // Equals the plain mean of the two differences, 20 and 10.
        assertEquals(15.0, st.jitterMadMs, 1e-9)
        assertEquals(25.0, st.lossPct, 1e-9)
        // The median is taken over the received 10, 30 and 20 only, so the lost sample's stored
        // 0.0 is left out.
        assertEquals(20.0, st.medianMs, 1e-9)
    }

    @Test
    fun worstWindowNeedsFiveSamplesWithinWindowMs() {
        // 15 samples one second apart, one lost: 1/15 overall, 1/5 in the worst 5-sample window.
        val samples = (0 until 15).map { s(it, if (it == 7) null else 20.0) }
        // A span of exactly windowMs (0..4000) still holds five samples.
        assertEquals(20.0, RttStats.from(samples, windowMs = 4_000L).worstLossyWindowPct, 1e-9)
        // With 3000 ms windows only four samples fit, so no window counts.
        assertEquals(0.0, RttStats.from(samples, windowMs = 3_000L).worstLossyWindowPct, 1e-9)
    }

    @Test
    fun longestLossStreakCountsConsecutiveLosses() {
        val rtts = listOf(10.0, null, null, 10.0, null, null, null, 10.0, null)
        val st = RttStats.from(rtts.mapIndexed { i, r -> s(i, r) })
        // The streaks are 2, 3 and a trailing 1, so the longest is 3.
        assertEquals(3, st.longestLossStreak)
    }

    @Test
    fun allLostGivesFullLossAndZeroRtts() {
        val st = RttStats.from(listOf(s(0, null), s(1, null), s(2, null)))
        assertEquals(3, st.sent)
        assertEquals(0, st.received)
        assertEquals(100.0, st.lossPct, 0.0)
        // Reaches 100 even though there are only three samples, fewer than the five a window needs
        // in the test above.
        assertEquals(100.0, st.worstLossyWindowPct, 0.0)
        assertEquals(3, st.longestLossStreak)
        assertEquals(0.0, st.medianMs, 0.0)
        assertEquals(0.0, st.jitterMs, 0.0)
        // An empty input must equal EMPTY exactly, not just have zero counts.
        assertEquals(RttStats.EMPTY, RttStats.from(emptyList()))
    }
}
