/*
 * Unit tests for ChannelAnalyzer's per-channel load table, its interference score, the congestion
 * of the current link, and its channel suggestion. Because the ap helper varies only band, channel
 * and RSSI, each expected number depends on those three values alone.
 */
package com.eldavo.app.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ChannelAnalyzerTest {

    /**
     * All other fields are fixed. The default -55 dBm already counts as full strength, since -70
     * gives 30/45 of the weight, so one AP at the default scores 22.
     */
    private fun ap(band: Band, ch: Int, rssi: Int = -55) =
        NeighborAp("n", "b", rssi, 0, ch, band, 20, "", "", false, 5)

    private val g2 = Band.BAND_2G
    private val g5 = Band.BAND_5G

    @Test
    fun analyzeGroupsCountsOverlapAndSorts() {
        val aps = listOf(ap(g5, 36), ap(g2, 6, -60), ap(g2, 1, -50), ap(g2, 1, -70), ap(g2, 3, -80))
        val loads = ChannelAnalyzer.analyze(aps, currentChannel = 6, currentBand = g2)
        // Rows are ordered by band and then by channel, so every 2.4 GHz row comes before the 5
        // GHz one.
        assertEquals(listOf(g2 to 1, g2 to 3, g2 to 6, g5 to 36), loads.map { it.band to it.channel })
        // Channel 1 holds two APs, at -50 and -70 dBm. Its count is 2, and its strongest RSSI
        // below keeps -50.
        assertEquals(listOf(2, 1, 1, 1), loads.map { it.apCount })
        // ±4 on 2.4 GHz: channel 1 sees 1,1,3 but not 6; channel 3 sees all four 2.4 GHz APs.
        assertEquals(listOf(3, 4, 2, 1), loads.map { it.overlappingAps })
        assertEquals(listOf(-50, -80, -60, -55), loads.map { it.strongestRssi })
        // Only channel 6 is current, because both currentChannel = 6 and currentBand = g2 match
        // it.
        assertEquals(listOf(false, false, true, false), loads.map { it.isCurrent })
        // Each row's score must equal scoreFor over the whole AP list, neighbours on other
        // channels included.
        for (l in loads) assertEquals(ChannelAnalyzer.scoreFor(aps, l.band, l.channel), l.score)
        // Same channel number on another band is not current.
        assertTrue(ChannelAnalyzer.analyze(aps, 36, g2).none { it.isCurrent })
        // No APs gives no rows, not a row of zeros.
        assertEquals(emptyList<ChannelLoad>(), ChannelAnalyzer.analyze(emptyList(), 6, g2))
    }

    @Test
    fun scoreFor24GhzFallsOffWithSeparationAndCutsAfterFour() {
        val aps = listOf(ap(g2, 1))
        assertEquals(22, ChannelAnalyzer.scoreFor(aps, g2, 1))
        assertEquals(18, ChannelAnalyzer.scoreFor(aps, g2, 2)) // 0.85 * 22
        assertEquals(8, ChannelAnalyzer.scoreFor(aps, g2, 5)) // 0.40 * 22
        // Channel 6 is five away from channel 1, past the ±4 reach, so it scores 0.
        assertEquals(0, ChannelAnalyzer.scoreFor(aps, g2, 6))
        // Channel 0 is only one away from the AP but still scores 0.
        assertEquals(0, ChannelAnalyzer.scoreFor(aps, g2, 0))
        // 5 GHz only counts exact matches, and other bands never count.
        assertEquals(0, ChannelAnalyzer.scoreFor(listOf(ap(g5, 36)), g5, 40))
        assertEquals(0, ChannelAnalyzer.scoreFor(listOf(ap(g5, 1)), g2, 1))
    }

    @Test
    fun scoreForWeightsByRssiAndSaturates() {
        fun one(rssi: Int) = ChannelAnalyzer.scoreFor(listOf(ap(g5, 36, rssi)), g5, 36)
        assertEquals(22, one(-40)) // clamped to full strength
        assertEquals(14, one(-70)) // 30/45 * 22
        assertEquals(1, one(-100)) // floor 0.05
        // Six full-strength APs would add up to 132 points, so this checks the score is capped at
        // 100.
        assertEquals(100, ChannelAnalyzer.scoreFor(List(6) { ap(g5, 36) }, g5, 36))
    }

    @Test
    fun congestionForCurrentNeedsConnectedLink() {
        val aps = listOf(ap(g2, 6))
        val link = WifiLinkInfo(connected = true, channel = 6, band = g2)
        // The link sits on 2.4 GHz channel 6, and its one neighbour on channel 6 contributes the
        // full 22.
        assertEquals(22, ChannelAnalyzer.congestionForCurrent(aps, link))
        assertEquals(0, ChannelAnalyzer.congestionForCurrent(aps, link.copy(connected = false)))
        assertEquals(0, ChannelAnalyzer.congestionForCurrent(aps, null))
    }

    @Test
    fun suggestChannelPicksLeastBusyLowerOnTies() {
        // With channels 1 and 6 taken, 11 is least busy. In the next case, 1 and 11 are taken, so
        // 6 wins.
        assertEquals(11, ChannelAnalyzer.suggestChannel(listOf(ap(g2, 1), ap(g2, 6)), g2))
        assertEquals(6, ChannelAnalyzer.suggestChannel(listOf(ap(g2, 1), ap(g2, 11)), g2))
        // With no APs every channel ties, and the lowest, 1, is chosen.
        assertEquals(1, ChannelAnalyzer.suggestChannel(emptyList(), g2))
        assertEquals(40, ChannelAnalyzer.suggestChannel(listOf(ap(g5, 36)), g5))
        // 6 GHz and UNKNOWN get no suggestion, even when there are no neighbours.
        assertNull(ChannelAnalyzer.suggestChannel(emptyList(), Band.BAND_6G))
        assertNull(ChannelAnalyzer.suggestChannel(emptyList(), Band.UNKNOWN))
    }
}
