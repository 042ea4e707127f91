/*
 * Tests for Diagnosis.analyze, which turns link, neighbour, RTT, NAT, bufferbloat, DNS and
 * throughput results into Finding objects, and for Diagnosis.headline, which sums them up in one
 * line. The ids helper starts from a healthy connected 5 GHz link at -50 dBm with empty
 * measurements, so each test changes one input and filters the ids by prefix. Many checks pass
 * link = null so that link findings stay out of the way. Each threshold is probed with values on
 * both sides of its boundary.
 */
package com.eldavo.app.data

import com.eldavo.app.net.BufferbloatResult
import com.eldavo.app.net.DnsResult
import com.eldavo.app.net.MappingBehavior
import com.eldavo.app.net.NatResult
import com.eldavo.app.net.ThroughputResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class DiagnosisTest {

    private val wifi = WifiLinkInfo(connected = true, ssid = "home", rssi = -50, band = Band.BAND_5G, channel = 36)
    private val noRtt = RttStats.EMPTY

    /**
     * With these defaults there is no congestion, no neighbour and no RTT sample, so only the
     * findings an override triggers change.
     */
    private fun ids(link: WifiLinkInfo? = wifi, stats: RttStats = noRtt, congestion: Int = 0, aps: List<NeighborAp> = emptyList(),
                    samples: List<RttSample> = emptyList(), nat: NatResult? = null, bb: BufferbloatResult? = null,
                    dns: List<DnsResult> = emptyList()) =
        Diagnosis.analyze(link, aps, stats, congestion, nat, bb, dns, samples = samples).map { it.id }

    /**
     * single fails unless exactly one finding has the id, so it also checks that the id appears
     * only once.
     */
    private fun find(id: String, findings: List<Finding>) = findings.single { it.id == id }

    private fun ap(ch: Int) = NeighborAp("n", "b$ch", -50, 2412, ch, Band.BAND_2G, 20, "", "", false, 5)

    @Test
    fun connectionStateAndLinkChecks() {
        // Samples on two BSSIDs would count as roaming. With no link they must still give nothing
        // beyond not-wifi.
        val roamingSamples = listOf("a", "b").mapIndexed { i, b -> RttSample(i, i * 1000L, 10.0, true, bssidAtSample = b) }
        assertEquals(listOf("not-wifi"), ids(link = null, samples = roamingSamples))
        // A disconnected link gives only not-wifi, which also hides the finding the 2.4 GHz band
        // would otherwise raise.
        assertEquals(listOf("not-wifi"), ids(link = wifi.copy(connected = false, band = Band.BAND_2G)))
        val vpn = ids(link = wifi.copy(isVpn = true))
        // A VPN link drops wifi-ok, but the RSSI checks still run.
        assertTrue("vpn" in vpn && "wifi-ok" !in vpn && "rssi-good" in vpn)
        assertTrue("wifi-ok" in ids())
    }

    @Test
    fun bandAndRssiBands() {
        assertTrue("band-24" in ids(link = wifi.copy(band = Band.BAND_2G)))
        assertTrue("band-good" in ids(link = wifi.copy(band = Band.BAND_6G)))
        // Boundaries: -60 is still good, -61 to -68 ok, -69 to -75 weak, and -76 bad.
        val expected = mapOf(-60 to "rssi-good", -61 to "rssi-ok", -68 to "rssi-ok", -69 to "rssi-weak",
            -75 to "rssi-weak", -76 to "rssi-bad")
        for ((rssi, id) in expected) {
            // The assertion also checks that exactly one rssi- finding comes out per link.
            val got = ids(link = wifi.copy(rssi = rssi)).filter { it.startsWith("rssi-") }
            assertEquals("rssi $rssi", listOf(id), got)
        }
    }

    @Test
    fun congestionHighSuggestsChannel() {
        val link24 = wifi.copy(band = Band.BAND_2G, channel = 1)
        // Congestion 65 on 2.4 GHz with APs on channels 1 and 6 gives action text naming channel
        // 11, the same pick ChannelAnalyzer.suggestChannel makes for those two channels.
        val high = Diagnosis.analyze(link24, listOf(ap(1), ap(6)), noRtt, 65)
        assertEquals("建议把路由器信道改为 11（2.4G）", find("congestion-high", high).action)
        // 6 GHz has no suggested channel, so the action falls back to generic advice.
        val high6g = Diagnosis.analyze(wifi.copy(band = Band.BAND_6G), emptyList(), noRtt, 90)
        assertEquals("建议在路由器里手动选择更空闲的信道", find("congestion-high", high6g).action)
        assertTrue("congestion-mid" in ids(congestion = 35))
        // 35 is the lowest congestion value that raises a congestion finding; 34 raises none.
        assertFalse(ids(congestion = 34).any { it.startsWith("congestion") })
    }

    @Test
    fun roamingNeedsSeveralDistinctBssids() {
        fun samples(vararg b: String?) = b.mapIndexed { i, x -> RttSample(i, i * 1000L, 10.0, true, bssidAtSample = x) }
        // a, b, a makes two distinct BSSIDs. The empty string and null are not counted.
        val f = Diagnosis.analyze(wifi, emptyList(), noRtt, 0, samples = samples("a", "b", "a", "", null))
        assertTrue(find("roaming", f).title.contains("2 个 AP"))
        // Repeats of a single real BSSID, plus blanks, are not roaming.
        assertFalse("roaming" in ids(samples = samples("a", "a", "", null)))
    }

    @Test
    fun latencyJitterAndLossBands() {
        fun st(median: Double = 10.0, jitter: Double = 1.0, loss: Double = 0.0, burst: Double = 0.0) =
            RttStats(sent = 100, received = 100, medianMs = median, jitterMs = jitter, lossPct = loss, worstLossyWindowPct = burst)
        fun pick(stats: RttStats, prefix: String) = ids(link = null, stats = stats).filter { it.startsWith(prefix) }
        // Median boundaries: up to 35 is great, up to 70 good, up to 110 fair, and anything above
        // is bad.
        val latency = mapOf(35.0 to "latency-great", 35.5 to "latency-good", 70.0 to "latency-good",
            70.5 to "latency-fair", 110.0 to "latency-fair", 110.5 to "latency-bad")
        for ((m, id) in latency) assertEquals("median $m", listOf(id), pick(st(median = m), "latency-"))
        // Jitter boundaries: up to 20 is good, up to 40 is a warning, and anything above is bad.
        val jitter = mapOf(20.0 to "jitter-good", 20.1 to "jitter-warn", 40.0 to "jitter-warn", 40.1 to "jitter-bad")
        for ((j, id) in jitter) assertEquals("jitter $j", listOf(id), pick(st(jitter = j), "jitter-"))
        val loss = mapOf(0.0 to "loss-none", 0.1 to "loss-minor", 0.8 to "loss-warn", 3.0 to "loss-bad")
        for ((l, id) in loss) assertEquals("loss $l", listOf(id), pick(st(loss = l), "loss-"))
        // Burst loss is a separate finding, so a 5% worst window with zero overall loss yields
        // both ids.
        assertEquals(listOf("loss-burst", "loss-none"), pick(st(burst = 5.0), "loss-"))
        // With sent = 0, even a 300 ms median gives no RTT finding.
        assertEquals(listOf("not-wifi"), ids(link = null, stats = RttStats(sent = 0, medianMs = 300.0)))
    }

    @Test
    fun spikesCorrelatedWithWeakRssiOrPlain() {
        // The stats report 3 spikes above 55 ms, but spike findings also need samples, as the last
        // check shows.
        val stats = RttStats(sent = 20, received = 20, medianMs = 20.0, maxMs = 120.0, spikeCount = 3, spikeThresholdMs = 55.0)
        // Each given RSSI becomes a 100 ms sample, which is above the 55 ms threshold. The last
        // sample at -90 dBm is only 20 ms, so its weak RSSI must not count toward the spikes.
        fun samples(vararg rssi: Int?) = rssi.mapIndexed { i, r -> RttSample(i, i * 1000L, 100.0, true, rssiAtSample = r) } +
            RttSample(9, 9000L, 20.0, true, rssiAtSample = -90)
        val weak = Diagnosis.analyze(wifi, emptyList(), stats, 0, samples = samples(-75, -70, -50, null))
        // Of the spike samples, -75 and -70 count as weak, while -50 and null do not, giving 2/4.
        assertTrue(find("spike-rssi", weak).detail.contains("2/4"))
        // One weak of three (missing RSSI never counts as weak): plain spike, WARN since 3 > 20 / 10.
        val plain = Diagnosis.analyze(wifi, emptyList(), stats, 0, samples = samples(-75, null, -50))
        assertEquals(Severity.WARN, find("spike", plain).severity)
        // With sent = 30, 3 spikes is not more than 30 / 10, so the spike finding drops to INFO.
        val few = Diagnosis.analyze(wifi, emptyList(), stats.copy(sent = 30), 0, samples = samples(-50))
        assertEquals(Severity.INFO, find("spike", few).severity)
        assertFalse(ids(stats = stats).any { it.startsWith("spike") })
    }

    @Test
    fun natBehaviours() {
        // ADDRESS_DEPENDENT is the one behaviour here that produces no NAT finding.
        fun natIds(b: MappingBehavior) = ids(link = null, nat = NatResult(behavior = b)).filter { it.startsWith("nat-") }
        assertEquals(listOf("nat-blocked"), natIds(MappingBehavior.BLOCKED))
        assertEquals(listOf("nat-symmetric"), natIds(MappingBehavior.ADDRESS_PORT_DEPENDENT))
        assertEquals(listOf("nat-good"), natIds(MappingBehavior.ENDPOINT_INDEPENDENT))
        assertEquals(emptyList<String>(), natIds(MappingBehavior.ADDRESS_DEPENDENT))
    }

    @Test
    fun bufferbloatGrades() {
        val idle = RttStats(sent = 10, received = 10)
        fun bbIds(grade: String, error: String? = null, idleStats: RttStats = idle) =
            ids(link = null, bb = BufferbloatResult(idle = idleStats, grade = grade, error = error)).filter { it.startsWith("bbloat") }
        // Grades A and B share one finding id, while C and F get their own.
        assertEquals(listOf("bbloat-good"), bbIds("A"))
        assertEquals(listOf("bbloat-good"), bbIds("B"))
        assertEquals(listOf("bbloat-c"), bbIds("C"))
        assertEquals(listOf("bbloat-bad"), bbIds("F"))
        // An error, or an idle run where nothing was received, suppresses the bufferbloat finding
        // whatever the grade.
        assertEquals(emptyList<String>(), bbIds("A", error = "x"))
        assertEquals(emptyList<String>(), bbIds("A", idleStats = RttStats(sent = 10, received = 0)))
    }

    @Test
    fun dnsAverageIgnoresFailedResults() {
        // These results carry an error or have no timings, so the 900 ms in the errored one must
        // not enter the average.
        val failed = listOf(DnsResult("e", listOf(900.0), emptyList(), error = "x"), DnsResult("z", emptyList(), emptyList()))
        // The mean of 140 and 170 is 155, which counts as slow, while 150 counts as ok.
        assertTrue("dns-slow" in ids(link = null, dns = failed + DnsResult("a", listOf(140.0, 170.0), emptyList())))
        assertTrue("dns-ok" in ids(link = null, dns = failed + DnsResult("a", listOf(150.0), emptyList())))
        assertFalse(ids(link = null, dns = failed).any { it.startsWith("dns") })
    }

    @Test
    fun sortedBySeverityThenId() {
        val f = Diagnosis.analyze(null, emptyList(), noRtt, 0, nat = NatResult(behavior = MappingBehavior.BLOCKED),
            dns = listOf(DnsResult("a", listOf(300.0), emptyList())), throughput = ThroughputResult(mbps = 50.0))
        // dns-slow comes after not-wifi even though its id sorts earlier, which only a
        // severity-first ordering explains.
        assertEquals(listOf("nat-blocked", "not-wifi", "dns-slow", "throughput"), f.map { it.id })
    }

    @Test
    fun headlinePicksLevelAndFirstWarnOrBad() {
        val good = Finding("g", Severity.GOOD, "G", "")
        val warn = Finding("w", Severity.WARN, "W", "")
        val bad = Finding("b", Severity.BAD, "B", "")
        // A disconnected link gives the fixed headline, whatever findings are passed in.
        assertEquals("未连接 Wi-Fi", Diagnosis.headline(wifi.copy(connected = false), noRtt, 0, listOf(bad)))
        val perfect = wifi.copy(snrDb = 45)
        // An SNR of 45 dB makes the link score top level. The suffix is the first WARN or BAD
        // title, so W wins over B.
        assertEquals("Wi-Fi 链路健康 · W", Diagnosis.headline(perfect, noRtt, 0, listOf(good, warn, bad)))
        // With no WARN or BAD, the suffix falls back to the first finding's title.
        assertEquals("Wi-Fi 链路健康 · G", Diagnosis.headline(perfect, noRtt, 0, listOf(good)))
        // -65 dBm, no SNR, 5 GHz: link score 79.3 truncates to 79.
        assertEquals("Wi-Fi 链路尚可", Diagnosis.headline(wifi.copy(rssi = -65), noRtt, 0, emptyList()))
        assertEquals("Wi-Fi 链路存在问题 · B", Diagnosis.headline(wifi.copy(rssi = -90), noRtt, 0, listOf(bad)))
    }
}
