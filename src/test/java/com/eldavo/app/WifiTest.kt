/*
 * Robolectric tests that drive the app's Wi-Fi screen through Compose and check how WifiInspector
 * labels link security. The first test depends on its order of steps: the link must be connected
 * before the tab opens, and FakeWifi is reconnected before the scan tap, so the empty-list hint
 * can be seen first.
 */
package com.eldavo.app

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import android.net.wifi.WifiManager
import androidx.compose.ui.test.onNodeWithText
import com.eldavo.app.data.WifiInspector
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WifiTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun scanListsNeighboursWithChannelBarsAndASuggestedChannel() {
        FakeWifi.connect(neighbours = false)
        launchApp { _, vm ->
            compose.waitReal { vm.link.value.connected }
            compose.tap("Wi-Fi")
            compose.onNodeWithText("点击右上角「扫描」获取周边 AP").assertExists()
            // Called again without neighbours = false just before tapping scan, so the scan that
            // follows finds the three APs awaited below.
            FakeWifi.connect()
            compose.tap("扫描")
            // Waits for the count and for scanning to end, so the text checks below run against a
            // finished scan.
            compose.waitReal { vm.neighbors.value.size == 3 && !vm.scanning.value }
            compose.onNodeWithText("共 3 个 AP").assertExists()
            compose.onNodeWithText("Neighbour-A").assertExists()
            compose.onNodeWithText("Cafe").assertExists()
            compose.onNodeWithText("已连接").assertExists()
            compose.onNodeWithText("当前").assertExists()
            compose.onNodeWithText("当前干扰评分 41 / 100").assertExists()
            compose.onNodeWithText("建议：把路由器 5G 信道改为 40（当前干扰最低）").assertExists()
        }
    }

    @Test
    fun securityOfTheLinkIsNamedByThePlatformCode() {
        FakeWifi.connect()
        val info = app.getSystemService(WifiManager::class.java)!!.connectionInfo
        // Each code is set on the same connectionInfo and read through a new WifiInspector, so the
        // label can only come from the code.
        for ((code, label) in listOf(5 to "WPA3-Enterprise 192", 6 to "OWE", 8 to "WAPI-CERT")) {
            info.currentSecurityType = code
            assertEquals(label, WifiInspector(app).linkInfo().security)
        }
    }
}
