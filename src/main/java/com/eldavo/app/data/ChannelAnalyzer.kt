package com.eldavo.app.data

import kotlin.math.abs

/**
 * Turns raw neighbor scans into a per-channel congestion picture and
 * suggests the channel a user's router should move to.
 *
 * Model: every neighbor AP contributes interference to channels it overlaps
 * on its own band — so 2.4 GHz adjacent channels bleed into each
 * other. Each AP's RSSI weights its contribution: a loud neighbor hurts more
 * than a barely-audible one.
 */
object ChannelAnalyzer {

    /** Analyze a full scan into per-(band, channel) load entries. */
    fun analyze(
        aps: List<NeighborAp>,
        currentChannel: Int,
        currentBand: Band
    ): List<ChannelLoad> {
        // No neighbors yields no cells at all, not zero-score cells for the current channel.
        if (aps.isEmpty()) return emptyList()
        val grouped = aps.groupBy { it.band to it.channel }
        return grouped.map { (key, apsOnKey) ->
            val (band, channel) = key
            // Counts over all scanned APs, including those on this exact channel, so it is never
            // below apCount.
            val overlappingCount = aps.count { other ->
                other.band == band && overlaps(band, channel, other.channel)
            }
            ChannelLoad(
                band = band,
                channel = channel,
                apCount = apsOnKey.size,
                overlappingAps = overlappingCount,
                strongestRssi = apsOnKey.maxOf { it.rssi },
                score = scoreFor(aps, band, channel),
                isCurrent = band == currentBand && channel == currentChannel
            )
        }.sortedWith(compareBy({ it.band.ordinal }, { it.channel }))
    }

    /**
     * 0–100 congestion score for one (band, channel). Higher = busier =
     * worse. Interference from every overlapping neighbor is summed, weighted
     * by signal strength.
     */
    fun scoreFor(aps: List<NeighborAp>, band: Band, channel: Int): Int {
        // Channel 0 marks an unrecognized frequency and scores as uncongested.
        if (channel <= 0) return 0
        val interference = aps.sumOf { other ->
            if (other.band != band) return@sumOf 0.0
            val sep = abs(other.channel - channel)
            val overlap = when (band) {
                // 2.4 GHz: adjacent channels bleed heavily; outside ±4 nothing overlaps.
                Band.BAND_2G -> when {
                    // Sep 1 gives 0.85 and sep 4 gives 0.40; sep 5 would give 0.25, so the cutoff
                    // is a hard drop.
                    sep > 4 -> 0.0
                    sep == 0 -> 1.0
                    else -> 1.0 - (sep / 5.0) * 0.75
                }
                // 5/6 GHz: non-overlapping channels, only exact match matters.
                else -> if (sep == 0) 1.0 else 0.0
            }
            if (overlap <= 0.0) return@sumOf 0.0
            // -55 dBm or louder counts fully, -70 dBm gives about 0.67, and -98 dBm or quieter
            // floors at 0.05.
            val strength = ((other.rssi + 100) / 45.0).coerceIn(0.05, 1.0)
            overlap * strength
        }
        // ~5 strong co-channel neighbors ≈ fully saturated.
        return (interference * 22).toInt().coerceIn(0, 100)
    }

    /** Congestion score of the user's current channel (for the summary card). */
    fun congestionForCurrent(aps: List<NeighborAp>, link: WifiLinkInfo?): Int {
        if (link == null || !link.connected) return 0
        return scoreFor(aps, link.band, link.channel)
    }

    /**
     * The least congested non-DFS channel on the given band, or null when
     * the band has no candidate channels.
     */
    fun suggestChannel(aps: List<NeighborAp>, band: Band): Int? {
        val candidates = when (band) {
            Band.BAND_2G -> listOf(1, 6, 11)
            Band.BAND_5G -> listOf(36, 40, 44, 48, 149, 153, 157, 161, 165)
            else -> emptyList()
        }
        if (candidates.isEmpty()) return null
        // Ties keep the earliest candidate, so the lower channel wins.
        return candidates.minByOrNull { scoreFor(aps, band, it) }
    }

    private fun overlaps(band: Band, a: Int, b: Int): Boolean = when (band) {
        // Must keep the same ±4 cutoff as scoreFor, or overlap counts and scores disagree.
        Band.BAND_2G -> abs(a - b) <= 4
        else -> a == b
    }
}
