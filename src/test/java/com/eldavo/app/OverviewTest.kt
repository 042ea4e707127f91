/*
 * Checks the overview's Wi-Fi link card against FakeWifi: the values shown, the congestion figure,
 * the untested score state, a refresh after the signal changes, and the location-permission
 * banner. The permission test answers the activity's request itself. It grants in the application
 * shadow and then calls onRequestPermissionsResult, since Robolectric shows no permission dialog.
 */
package com.eldavo.app

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.content.pm.PackageManager.PERMISSION_GRANTED
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OverviewTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun linkCardAndScoresFollowTheWifiAndRefresh() {
        FakeWifi.connect()
        launchApp { _, vm ->
            compose.waitReal { vm.link.value.connected && vm.congestion.value > 0 }
            compose.onNodeWithText("Pitch-5G").assertExists()
            compose.onNodeWithText("-52 dBm").assertExists()
            // 5180 MHz is channel 36, since (5180 - 5000) / 5 = 36.
            compose.onNodeWithText("信道 36 · 20MHz").assertExists()
            // two access points on channel 36 at -52 and -60 dBm
            compose.onNodeWithText("41").assertExists()
            compose.onNodeWithText("Wi-Fi 链路").assertExists()
            compose.onNodeWithText("未测延迟").assertExists()
            compose.onNodeWithText("运行一次延迟测试，得到完整的网络体验评分。").assertExists()
            // The signal drops to -71 dBm, and the card is expected to show it after the refresh
            // control, found by content description, is tapped.
            FakeWifi.connect(rssi = -71)
            compose.tap("刷新", description = true)
            compose.waitReal { vm.link.value.rssi == -71 }
            compose.onNodeWithText("-71 dBm").assertExists()
        }
    }

    @Test
    fun permissionBannerAsksForLocationAndRefreshesWithTheAnswer() {
        FakeWifi.connect()
        // connect granted both permissions, so they are denied again here to bring up the banner.
        shadowOf(app).denyPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)
        launchApp { scenario, vm ->
            compose.waitReal { vm.link.value.connected }
            compose.onNodeWithText("需要定位权限才能读取 Wi-Fi 详情").assertExists()
            compose.tap("授予权限")
            scenario.onActivity { activity ->
                val request = shadowOf(activity).lastRequestedPermission
                // Fine and coarse location are requested together, in that order.
                assertEquals(listOf(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION), request.requestedPermissions.toList())
                shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    intArrayOf(PERMISSION_GRANTED, PERMISSION_GRANTED))
            }
            compose.waitReal { vm.link.value.hasLocationPermission }
            compose.onNodeWithText("需要定位权限才能读取 Wi-Fi 详情").assertDoesNotExist()
        }
    }
}
