/*
 * Checks the failure paths of NatTester, DnsProbe and ThroughputTester by calling them directly
 * under runBlocking: a NAT run that gets no reply, a name that does not resolve, and a download
 * that gets HTTP 404.
 */
package com.eldavo.app

import com.eldavo.app.net.DnsProbe
import com.eldavo.app.net.MappingBehavior
import com.eldavo.app.net.NatTester
import com.eldavo.app.net.ThroughputTester
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The probes' failure paths, against this machine. */
@RunWith(RobolectricTestRunner::class)
class NetRulesTest {

    @Test
    fun natWithNoAnswerAtAllIsBlocked() = runBlocking {
        // nothing listens on UDP 9; the unresolvable name never gets a packet
        val r = NatTester(servers = listOf("127.0.0.1" to 9, "unmapped.invalid" to 3478), timeoutMs = 300).run()
        assertEquals(MappingBehavior.BLOCKED, r.behavior)
        assertFalse(r.udpWorks)
        // The notes follow the server order: silence from the first server, then a failed lookup
        // for the second.
        assertEquals(listOf("无响应", "DNS 解析失败"), r.mappings.map { it.note })
    }

    @Test
    fun dnsNameThatFailsHasAnErrorAndNoTime() = runBlocking {
        val r = DnsProbe.measure(listOf("unmapped.invalid"), rounds = 2).single()
        assertTrue(r.error != null)
        assertTrue(r.timesMs.isEmpty())
        assertEquals(0.0, r.avgMs, 0.0)
    }

    @Test
    fun throughputOnHttpErrorSaysSo() = runBlocking {
        val r = ThroughputTester().download("$STUB_HTTP/missing.bin", 2_000L, 2)
        assertEquals("服务器返回 HTTP 404，请更换下载测速地址", r.error)
        // Nothing is counted when the server answers with an error status.
        assertEquals(0L, r.bytes)
        assertFalse(r.ok)
    }
}
