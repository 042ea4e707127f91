package com.eldavo.app

import android.content.ComponentName
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import com.eldavo.app.data.ReportStore
import com.eldavo.app.net.Transport
import com.eldavo.app.service.MonitorService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LatencyTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun udpTestToLocalTargetRunsToAReport() = launchApp { _, vm ->
        useLocalTarget()
        vm.setCustomTarget("127.0.0.1", 3478, Transport.UDP_STUN)
        compose.tap("延迟")
        compose.tap("30s")
        compose.tap("开始测试")
        // Checked once three samples exist, while the 30 s run is still going, so running is true
        // and the live stats already count replies.
        compose.waitReal { vm.samples.value.size >= 3 }
        // live: samples, stats and score while the test still runs
        assertTrue(vm.running.value)
        assertTrue(vm.liveStats.value.received > 0)
        assertNotNull(vm.liveScore.value)
        compose.waitReal(40_000) { !vm.running.value && vm.history.value.isNotEmpty() }
        val report = vm.report.value!!
        assertEquals("127.0.0.1:3478", report.targetEndpoint)
        assertEquals(Transport.UDP_STUN.label, report.transport)
        // The range allows for timing drift over the 30 s run, and the message shows the actual
        // count if the check fails.
        assertTrue("${report.stats.received} replies", report.stats.received in 100..160)
        assertEquals(0.0, report.stats.lossPct, 0.0)
        assertEquals(report.id, vm.history.value.single().id)
        // Comparing with the score loaded from disk shows the report was saved, not only held in
        // memory.
        assertEquals(report.score, ReportStore(app).load(report.id)!!.score)
        compose.onNodeWithText("体验评分").assertExists()
        compose.onNodeWithText("开始测试").assertExists()
    }

    @Test
    fun tcpAndIcmpCustomTargetsGiveTheirReports() = launchApp { _, vm ->
        vm.setDuration(30)
        // Both transports run in one launch, and each stopped run adds a history entry, hence the
        // final wait for two.
        for (transport in listOf(Transport.TCP, Transport.ICMP)) {
            vm.setCustomTarget("127.0.0.1", 3478, transport)
            vm.startTest()
            compose.waitReal { vm.samples.value.count { it.ok } >= 3 }
            // a stopped test still saves what it measured
            vm.stopTest()
            // The transport label tells this run's report apart from the one the previous
            // transport left.
            compose.waitReal { vm.report.value?.transport == transport.label }
            assertTrue(vm.report.value!!.stats.received >= 3)
        }
        compose.waitReal { vm.history.value.size == 2 }
    }

    @Test
    fun probesThatNeverGetAnAnswerReportAnError() = launchApp { _, vm ->
        vm.setDuration(1)
        // nothing listens on port 9 here
        for ((transport, error) in listOf(Transport.TCP to "TCP 连接全部失败",
                Transport.UDP_STUN to "没有收到任何 UDP 响应（目标可能屏蔽了 STUN 或 UDP）")) {
            // With a 1 s duration each run ends quickly; samples exist but none are ok, and
            // testError carries the message for that transport.
            vm.setCustomTarget("127.0.0.1", 9, transport)
            vm.startTest()
            compose.waitReal(15_000) { !vm.running.value }
            assertTrue(vm.samples.value.isNotEmpty() && vm.samples.value.none { it.ok })
            assertEquals(error, vm.testError.value)
        }
    }

    @Test
    fun monitorServiceRunsWhileATestRuns() = launchApp { _, vm ->
        vm.setCustomTarget("127.0.0.1", 3478, Transport.UDP_STUN)
        val started = shadowOf(app)
        vm.startTest()
        compose.waitReal { vm.samples.value.isNotEmpty() }
        val intent = started.nextStartedService
        assertEquals(ComponentName(app, MonitorService::class.java), intent.component)
        // Robolectric only records the start, so the recorded intent is run through a service
        // controller to check that the service posts a foreground notification.
        val service = Robolectric.buildService(MonitorService::class.java, intent).create().startCommand(0, 1).get()
        assertNotNull(shadowOf(service).lastForegroundNotification)
        assertNull(started.nextStoppedService)
        compose.tap("延迟")
        compose.tap("停止", description = true)
        compose.waitReal { !vm.running.value }
        // Stopping the test from the UI, through the control found by its content description,
        // must also stop the service.
        assertEquals(ComponentName(app, MonitorService::class.java), started.nextStoppedService.component)
    }

    @Test
    fun customTargetIsSetKeptAndCleared() = launchApp { _, vm ->
        compose.waitReal { vm.targets.value.any { it.matrixKey != null } }
        compose.tap("延迟")
        // The scrollable target row is found as the node holding a built-in target's name, then
        // scrolled until the custom entry is on screen.
        compose.onNode(hasScrollToIndexAction() and hasAnyDescendant(hasText("小米 STUN")))
            .performScrollToNode(hasText("＋ 自定义"))
        compose.tap("＋ 自定义")
        // The spaces around the host check that it is trimmed.
        compose.onNodeWithText("IP 或域名").performTextInput(" 127.0.0.1 ")
        compose.tap("使用")
        assertEquals("127.0.0.1", vm.target.value.host)
        assertFalse(vm.target.value.builtIn)
        // a blank host is ignored
        vm.setCustomTarget("  ", 1, Transport.TCP)
        assertEquals("127.0.0.1:3478", vm.target.value.endpoint)
        // kept for a new view model
        assertEquals("127.0.0.1:3478", MainViewModel(app).target.value.endpoint)
        compose.tap("报告")
        // After clearing, the target falls back to a built-in one and the clear control disappears
        // from the report tab.
        compose.tap("清除自定义目标")
        assertFalse(vm.hasCustomTarget())
        assertTrue(vm.target.value.builtIn)
        compose.onNodeWithText("清除自定义目标").assertDoesNotExist()
    }

    @Test
    fun bundledThenRemoteCatalogFillTheMatrixAndACellPicksItsBestNode() {
        val bundled = MainViewModel(app)
        compose.waitReal { bundled.targets.value.any { it.id == "udp-pes-turn-hz" && it.province == "浙江" } }
        settings().edit().putString("catalog_url", "$STUB_HTTP/catalog.json").commit()
        launchApp { _, vm ->
            compose.waitReal { vm.targets.value.any { it.id == "local-sh-cm" } }
            // not picked by the user yet: the target follows to the catalog's first UDP node
            assertEquals("local-zj-ct-1", vm.target.value.id)
            compose.tap("延迟")
            compose.onNodeWithText("上海").assertExists()
            // Each matrix cell, tapped by its text, sets the target to the node it picks for that
            // cell.
            compose.tap("30")
            assertEquals("local-sh-cm", vm.target.value.id)
            compose.tap("12")
            assertEquals("local-zj-ct-2", vm.target.value.id)
        }
    }
}
