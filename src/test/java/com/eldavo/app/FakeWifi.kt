/*
 * Sets up, through Robolectric shadows, the Wi-Fi the app will read: both location permissions
 * granted, location turned on, a connection with a fixed SSID, BSSID, 5180 MHz frequency and link
 * speed, and a scan list. Tests call connect before launching the app, and again with another rssi
 * to change the signal. Each call replaces the connection info and scan results on the WifiManager
 * shadow.
 */
package com.eldavo.app

import android.Manifest
import android.app.Application
import android.location.LocationManager
import android.net.wifi.WifiManager
import androidx.test.core.app.ApplicationProvider
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowScanResult
import org.robolectric.shadows.ShadowWifiInfo

/** The device's Wi-Fi as the app reads it, set through Robolectric's shadows. */
object FakeWifi {
    const val BSSID = "aa:bb:cc:00:00:01"
    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    /** Location granted and on, connected to "Pitch-5G" on 5 GHz channel 36, with three neighbours. */
    fun connect(rssi: Int = -52, neighbours: Boolean = true) {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        shadowOf(app.getSystemService(LocationManager::class.java)).setLocationEnabled(true)
        val info = ShadowWifiInfo.newInstance()
        shadowOf(info).apply {
            setSSID("Pitch-5G"); setBSSID(BSSID); setRssi(rssi); setFrequency(5180); setLinkSpeed(866); setNetworkId(1)
        }
        shadowOf(app.getSystemService(WifiManager::class.java)).apply {
            setConnectionInfo(info)
            // With neighbours false the list is empty. Otherwise it holds the connected BSSID plus
            // two others, and the first entry is always at -52 dBm whatever rssi was passed.
            setScanResults(if (!neighbours) emptyList() else listOf(
                ShadowScanResult.newInstance("Pitch-5G", BSSID, "[WPA2-PSK-CCMP][RSN-PSK-CCMP][ESS]", -52, 5180),
                ShadowScanResult.newInstance("Neighbour-A", "aa:bb:cc:00:00:02", "[RSN-PSK-CCMP][ESS]", -60, 5180),
                ShadowScanResult.newInstance("Cafe", "aa:bb:cc:00:00:03", "[ESS]", -70, 2437),
            ))
        }
    }
}
