/*
 * Launches MainActivity through the Android compose rule and taps each tab by its label, checking
 * that the tab's heading is displayed. The overview heading is checked first because that screen
 * shows at start, and the overview is visited last to check that returning to it works.
 */
package com.eldavo.app

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun eachTabOpensItsScreen() {
        val screens = listOf(
            "Wi-Fi" to "物理层与链路层指标",
            "延迟" to "延迟测试",
            "联机" to "NAT、满载延迟、DNS 与带宽",
            "报告" to "体检结果、历史记录与设置",
            "概览" to "为实况足球做的网络体检",
        )
        compose.onNodeWithText("为实况足球做的网络体检").assertIsDisplayed()
        for ((tab, heading) in screens) {
            compose.onNodeWithText(tab).performClick()
            compose.onNodeWithText(heading).assertIsDisplayed()
        }
    }
}
