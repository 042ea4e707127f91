package com.eldavo.app

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.eldavo.app.data.fmt0
import com.eldavo.app.net.MappingBehavior
import com.eldavo.app.net.ThroughputTester
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.OutputStream
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class MultiplayerTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /** The Bufferbloat and DNS cards both have a "测试" button, in that order. */
    private fun runCard(index: Int) =
        compose.onAllNodesWithText("测试")[index].performSemanticsAction(SemanticsActions.OnClick)

    @Test
    fun natTypeThroughTheHostsMapping() = launchApp { _, vm ->
        compose.tap("联机")
        compose.tap("探测")
        compose.waitReal { vm.nat.value != null }
        val nat = vm.nat.value!!
        assertEquals(MappingBehavior.ENDPOINT_INDEPENDENT, nat.behavior)
        // Endpoint-independent mapping means the public address and port stayed the same whichever
        // server was asked; five probes must have succeeded.
        assertEquals(5, nat.mappings.count { it.ok })
        assertEquals("127.0.0.1", nat.publicIp)
        compose.onNodeWithText("NAT 映射稳定，P2P 友好").assertExists()
    }

    @Test
    fun bufferbloatWithTheLocalDownload() {
        useLocalTarget()
        settings().edit().putString("download_url", "$STUB_HTTP/big.bin").commit()
        launchApp { _, vm ->
            compose.tap("联机")
            // Runs the first card, with the local target and download URL set above.
            runCard(0)
            compose.waitReal(30_000) { vm.bbloat.value != null }
            val b = vm.bbloat.value!!
            assertNull(b.error)
            assertTrue("${b.idle.received} idle replies", b.idle.received >= 20)
            assertTrue("${b.loaded.received} loaded replies", b.loaded.received >= 20)
            assertTrue(b.downloadMbps > 0)
            assertTrue(b.grade in listOf("A", "B", "C", "D", "F"))
            // The expected text is built with fmt0 from the same increase, so it matches the
            // card's rounding.
            compose.onNodeWithText("满载延迟 +${b.increaseMs.fmt0()} ms").assertExists()
        }
    }

    @Test
    fun dnsThroughTheHostsMapping() = launchApp { _, vm ->
        compose.tap("联机")
        runCard(1)
        compose.waitReal { vm.dns.value.isNotEmpty() }
        assertEquals(listOf("www.baidu.com", "www.qq.com", "www.aliyun.com"), vm.dns.value.map { it.host })
        // For each name: no error, three timings and the single address 127.0.0.1.
        assertTrue(vm.dns.value.all { it.error == null && it.timesMs.size == 3 && it.addresses == listOf("127.0.0.1") })
        compose.onNodeWithText("www.aliyun.com").assertExists()
    }

    @Test
    fun throughputFromTheUrlSetInTheDialog() {
        // The starting URL uses the .invalid domain, which never resolves, so the later successful
        // test shows the dialog's value was used.
        settings().edit().putString("download_url", "http://unused.invalid/x").commit()
        launchApp { _, vm ->
            // a blank URL removes the setting
            compose.tap("报告")
            compose.tap("修改测速地址")
            compose.onNodeWithText("URL（留空 = 网易官方 CDN）").performTextClearance()
            compose.tap("保存")
            assertNull(settings().getString("download_url", null))
            assertEquals("", vm.downloadUrl())
            compose.tap("修改测速地址")
            // The spaces around the URL check that it is trimmed before it is saved.
            compose.onNodeWithText("URL（留空 = 网易官方 CDN）").performTextInput(" $STUB_HTTP/big.bin ")
            compose.tap("保存")
            assertEquals("$STUB_HTTP/big.bin", vm.downloadUrl())
            compose.tap("联机")
            compose.tap("测速")
            compose.waitReal(20_000) { vm.throughput.value != null }
            val t = vm.throughput.value!!
            assertTrue(t.error, t.ok)
            // At least 64 MiB, which is 67,108,864 bytes, must have been downloaded.
            assertTrue(t.bytes >= 64L * 1024 * 1024)
            compose.onNodeWithText("测速目标 127.0.0.1").assertExists()
        }
    }

    @OptIn(DelicateCoroutinesApi::class)
    @Test
    fun uploadThatTheServerRefusesIsAnError() {
        // Port 0 lets the system choose a free port. The handler reads the whole request body,
        // then answers 405 with length -1, which means no response body.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex ->
                ex.requestBody.transferTo(OutputStream.nullOutputStream())
                ex.sendResponseHeaders(405, -1); ex.close()
            }
            start()
        }
        try {
            val upload = GlobalScope.async { ThroughputTester().upload("http://127.0.0.1:${server.address.port}/", 300) }
            // runInRealTime keeps the main looper and clocks moving until the upload finishes, so
            // await only collects the result.
            runInRealTime { upload.isCompleted }
            val r = runBlocking { upload.await() }
            // Bytes count as sent even though the server refused, and the error names the status
            // code.
            assertTrue(r.bytes > 0)
            assertFalse(r.ok)
            assertEquals("服务器返回 HTTP 405", r.error)
        } finally {
            server.stop(0)
        }
    }
}
