/*
 * Runs the one-tap full check end to end with fake Wi-Fi, a local UDP target and a local download
 * URL, then checks the phases it passed through and the report it saved to history. Phase labels
 * are sampled on each polling slice into an insertion-ordered set, so a phase is seen only if it
 * is current when a poll happens. The filter keeps the three phases whose order is asserted.
 */
package com.eldavo.app

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.eldavo.app.net.MappingBehavior
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FullCheckTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun fullCheckRunsItsPhasesIntoOneSavedReport() {
        FakeWifi.connect()
        useLocalTarget()
        settings().edit().putString("download_url", "$STUB_HTTP/big.bin").commit()
        launchApp { _, vm ->
            compose.waitReal { vm.link.value.connected }
            compose.tap("一键体检（约 80 秒）")
            val phases = linkedSetOf<String>()
            // Done once some phase was seen and phase is null again, which marks the end of the
            // run; 120 s leaves room beyond the 45 s latency phase.
            compose.waitReal(120_000) {
                vm.phase.value?.let { phases += it }
                phases.isNotEmpty() && vm.phase.value == null
            }
            assertEquals(
                listOf("读取 Wi-Fi 链路信息…", "延迟测试（45 秒）…", "Bufferbloat 测试（约 16 秒）…"),
                phases.filter { it.startsWith("读取") || it.startsWith("延迟") || it.startsWith("Bufferbloat") },
            )
            val r = vm.report.value!!
            assertEquals("Pitch-5G", r.wifi?.ssid)
            assertEquals(3, r.neighbors.size)
            assertEquals(MappingBehavior.ENDPOINT_INDEPENDENT, r.nat?.behavior)
            assertEquals(3, r.dns.size)
            assertTrue(r.bufferbloat!!.loaded.received > 0)
            assertEquals(45_000L, r.durationMs)
            assertTrue(r.stats.received > 150)
            compose.waitReal { vm.history.value.isNotEmpty() }
            assertEquals(listOf(r.id), vm.history.value.map { it.id })
        }
    }
}
