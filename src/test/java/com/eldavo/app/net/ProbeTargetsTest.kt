/*
 * Tests for ProbeTargets: merging remote targets into the built-in UDP, TCP and ICMP lists,
 * grouping UDP targets into province and ISP matrix cells, choosing a default or best target, and
 * ordering the matrix via matrixIsps and matrixProvinces. The t helper makes a non-built-in target
 * whose id is also its name; an rtt of 0.0 stands for not yet measured, as bestTarget treats it.
 */
package com.eldavo.app.net

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test

class ProbeTargetsTest {

    private fun t(id: String, transport: Transport = Transport.UDP_STUN, province: String = "", isp: String = "", rtt: Double = 0.0) =
        ProbeTarget(id, id, "h", 1, transport, "远程", "", builtIn = false, province = province, isp = isp, rttMs = rtt)

    /**
     * These are the built-in groups that a remote target of the same transport displaces, picked
     * by their region label.
     */
    private val pesUdp = ProbeTargets.udp.filter { it.region == "实况对战" }
    private val lobbyTcp = ProbeTargets.tcp.filter { it.region == "实况大厅" }

    @Test
    fun mergedWithoutRemoteIsAll() {
        assertEquals(ProbeTargets.all(), ProbeTargets.merged(null))
        assertEquals(ProbeTargets.all(), ProbeTargets.merged(emptyList()))
    }

    @Test
    fun mergedPutsRemoteFirstAndDropsOnlyReplacedPesGroups() {
        val rUdp = t("r-udp")
        val publicUdp = ProbeTargets.udp - pesUdp.toSet()
        // Remote UDP only: the 实况对战 nodes go, the 实况大厅 TCP nodes stay.
        assertEquals(listOf(rUdp) + publicUdp + ProbeTargets.tcp + ProbeTargets.icmp, ProbeTargets.merged(listOf(rUdp)))

        val rTcp = t("r-tcp", Transport.TCP)
        val rIcmp = t("r-icmp", Transport.ICMP)
        val merged = ProbeTargets.merged(listOf(rIcmp, rTcp, rUdp))
        // Output is grouped UDP, TCP, ICMP whatever the input order. Remote targets lead each
        // group, and the ICMP built-ins all stay.
        val expected = listOf(rUdp) + publicUdp + rTcp + (ProbeTargets.tcp - lobbyTcp.toSet()) + rIcmp + ProbeTargets.icmp
        assertEquals(expected, merged)
    }

    @Test
    fun matrixCellsGroupUdpTargetsWithProvinceAndIsp() {
        val zjTel = t("a", province = "浙江", isp = "电信", rtt = 0.0)
        val targets = listOf(
            zjTel, t("b", province = "浙江", isp = "电信", rtt = 30.0),
            t("c", province = "浙江", isp = "移动", rtt = 0.0),
            t("d", province = "上海", isp = "联通", rtt = 20.0),
            t("e", Transport.TCP, province = "上海", isp = "电信", rtt = 5.0),
            t("f", province = "上海", isp = "", rtt = 5.0),
        )
        // The TCP target e and the ISP-less f stay out of the cells. The 浙江 电信 cell counts a and b
        // and reports 30 although a is 0.0, and it is marked because the selected target belongs
        // to it.
        val cells = ProbeTargets.matrixCells(targets, selected = zjTel)
        assertEquals(
            listOf(
                MatrixCell("上海", "联通", 1, 20.0, false),
                MatrixCell("浙江", "电信", 2, 30.0, true),
                MatrixCell("浙江", "移动", 1, 0.0, false),
            ),
            cells,
        )
    }

    @Test
    fun defaultForTakesFirstOfTransportElseBuiltIn() {
        val tcp1 = t("t1", Transport.TCP)
        val targets = listOf(t("i", Transport.ICMP), tcp1, t("t2", Transport.TCP))
        // The same TCP instance is returned, the first of its transport in list order.
        assertSame(tcp1, ProbeTargets.defaultFor(targets, Transport.TCP))
        // No UDP target is in the list, so the first built-in UDP is used.
        assertSame(ProbeTargets.udp.first(), ProbeTargets.defaultFor(targets, Transport.UDP_STUN))
    }

    @Test
    fun bestTargetIgnoresUntestedUnlessAllAre() {
        val a = t("a", rtt = 0.0)
        val c = t("c", rtt = 20.0)
        // a, at 0.0, is skipped as untested, and the lowest measured RTT, 20, wins.
        assertSame(c, ProbeTargets.bestTarget(listOf(a, t("b", rtt = 30.0), c)))
        // When nothing has been measured, the first target is returned.
        assertSame(a, ProbeTargets.bestTarget(listOf(a, t("z", rtt = 0.0))))
        assertNull(ProbeTargets.bestTarget(emptyList()))
    }

    @Test
    fun matrixIspsAndProvincesOrdering() {
        fun cell(p: String, isp: String, rtt: Double) = MatrixCell(p, isp, 1, rtt)
        val cells = listOf(
            cell("浙江", "移动", 0.0), cell("浙江", "其他", 30.0), cell("上海", "电信", 0.0),
            cell("广东", "阿里云", 20.0), cell("广东", "X", 50.0), cell("浙江", "电信", 40.0),
        )
        // The named ISPs come out in a fixed order, regardless of where they appear in cells, and
        // the unrecognized X goes last.
        assertEquals(listOf("电信", "移动", "阿里云", "其他", "X"), matrixIsps(cells))
        // Lowest positive RTT per province; a province with nothing measured goes last.
        assertEquals(listOf("广东", "浙江", "上海"), matrixProvinces(cells).map { it.first })
    }
}
