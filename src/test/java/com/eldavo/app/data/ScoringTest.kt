/*
 * Tests for Scoring. overall builds a ScoreCard with a score, letter grade and Quality from
 * RttStats and an optional link, linkScore rates the Wi-Fi link alone, and qualityOf maps a score
 * to a Quality band. perfectLink reaches a link score of 100, so the latency and loss tests see
 * the RTT terms and caps on their own.
 */
package com.eldavo.app.data

import org.junit.Assert.assertEquals
import org.junit.Test

class ScoringTest {

    private val perfectLink = WifiLinkInfo(connected = true, rssi = -50, snrDb = 45, band = Band.BAND_6G)

    private fun stats(median: Double = 10.0, jitter: Double = 0.0, loss: Double = 0.0) =
        RttStats(sent = 100, received = 100, lossPct = loss, medianMs = median, jitterMs = jitter)

    private fun card(st: RttStats, link: WifiLinkInfo? = perfectLink) = Scoring.overall(st, link, 0, "t")

    @Test
    fun totalOutageScoresZero() {
        // Total loss gives score 0, grade D and quality BAD, whatever the link.
        val c = card(RttStats(sent = 10, received = 0, lossPct = 100.0))
        assertEquals(0, c.score)
        assertEquals("D", c.grade)
        assertEquals(Quality.BAD, c.quality)
    }

    @Test
    fun medianCapsScoreAtEachThreshold() {
        // Without a cap all of these would score above 70.
        assertEquals(34, card(stats(median = 200.0)).score)
        // Each cap sits at the top of a lower grade: 77 is the top of B, 64 of C, 49 of D, and 34
        // lies below quality POOR.
        assertEquals(49, card(stats(median = 130.0)).score)
        assertEquals(64, card(stats(median = 85.0)).score)
        assertEquals(77, card(stats(median = 55.0)).score)
        // Just under 55 ms escapes the last median cap and scores 93.
        assertEquals(93, card(stats(median = 54.9)).score)
    }

    @Test
    fun lossCapsScoreAndCombineWithMedianCap() {
        assertEquals(34, card(stats(loss = 6.0)).score)
        assertEquals(49, card(stats(loss = 3.0)).score)
        assertEquals(64, card(stats(loss = 1.0)).score)
        assertEquals(77, card(stats(loss = 0.3)).score)
        // Below 0.3% loss no cap applies, though the loss still costs 2 points against the 100
        // reached at zero loss.
        assertEquals(98, card(stats(loss = 0.29)).score)
        // The tighter of the two caps applies.
        assertEquals(49, card(stats(median = 55.0, loss = 3.0)).score)
        assertEquals(34, card(stats(median = 200.0, loss = 0.3)).score)
    }

    @Test
    fun gradeLettersAtBoundaries() {
        fun scoreAndGrade(c: ScoreCard) = c.score to c.grade
        // Grade bands seen here: S from 90, A from 78, B from 65, C from 50, and D below that.
        assertEquals(90 to "S", scoreAndGrade(card(stats(jitter = 29.0))))
        assertEquals(89 to "A", scoreAndGrade(card(stats(jitter = 31.0))))
        // Without a link the same RTT scores far lower, which is why these boundary cases use
        // small jitter values.
        assertEquals(78 to "A", scoreAndGrade(card(stats(jitter = 5.0), link = null)))
        assertEquals(77 to "B", scoreAndGrade(card(stats(jitter = 7.0), link = null)))
        assertEquals(65 to "B", scoreAndGrade(card(stats(jitter = 56.0), link = null)))
        assertEquals(64 to "C", scoreAndGrade(card(stats(jitter = 64.0), link = null)))
        assertEquals(50 to "C", scoreAndGrade(card(stats(median = 82.0, jitter = 80.0), link = null)))
        assertEquals(49 to "D", scoreAndGrade(card(stats(median = 88.0, jitter = 80.0), link = null)))
    }

    @Test
    fun qualityOfBoundaries() {
        val expected = mapOf(
            100 to Quality.GREAT, 85 to Quality.GREAT, 84 to Quality.GOOD, 70 to Quality.GOOD,
            69 to Quality.FAIR, 55 to Quality.FAIR, 54 to Quality.POOR, 35 to Quality.POOR,
            34 to Quality.BAD, 0 to Quality.BAD,
        )
        for ((score, q) in expected) assertEquals("score $score", q, Scoring.qualityOf(score))
    }

    @Test
    fun linkScoreIsZeroWithoutConnectedLinkAndWeighsComponents() {
        assertEquals(0.0, Scoring.linkScore(null, 0), 0.0)
        assertEquals(0.0, Scoring.linkScore(perfectLink.copy(connected = false), 0), 0.0)
        assertEquals(100.0, Scoring.linkScore(perfectLink, 0), 1e-9)
        // Congestion is clamped to 0..100 and takes the 20% share.
        assertEquals(80.0, Scoring.linkScore(perfectLink, 150), 1e-9)
        // No SNR: the RSSI score (70 at -65 dBm) stands in for it; 5 GHz gives 92.
        val noSnr = WifiLinkInfo(connected = true, rssi = -65, band = Band.BAND_5G)
        // This sums to 79.3, the value that DiagnosisTest's headline check truncates to 79.
        assertEquals(70 * 0.40 + 70 * 0.25 + 92 * 0.15 + 20.0, Scoring.linkScore(noSnr, 0), 1e-9)
    }
}
