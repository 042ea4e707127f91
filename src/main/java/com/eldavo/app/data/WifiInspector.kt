/*
 * Reads the phone's current Wi-Fi connection and nearby access points from the Android Wi-Fi,
 * connectivity and location services, and turns them into WifiLinkInfo and NeighborAp records with
 * display labels. linkInfo takes the WifiInfo and matches it by BSSID against cached scan results
 * to fill in frequency, channel width and standard. It derives an SNR from a noise floor read from
 * /proc/net/wireless or estimated from band and width. withNetwork then adds addresses, routes,
 * DNS and capability flags from the active network. scanNow and cachedScan pass scan results
 * through toNeighbor, drop repeated BSSIDs and sort the strongest first. System calls are wrapped
 * so that failures give empty, zero or null values instead of exceptions.
 */
package com.eldavo.app.data

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.NetworkCapabilities
import android.net.wifi.ScanResult
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.Build
import androidx.core.content.ContextCompat
import java.io.File
import java.net.Inet4Address
import java.net.Inet6Address
import kotlin.math.log10
import kotlin.math.pow

/**
 * The three services are looked up once at construction, and any of them may be null; each method
 * treats a null service as having no data.
 */
class WifiInspector(context: Context) {
    private val appContext = context.applicationContext
    private val wifiManager = appContext.getSystemService(WifiManager::class.java)
    private val connectivity = appContext.getSystemService(ConnectivityManager::class.java)
    private val locationManager = appContext.getSystemService(LocationManager::class.java)

    fun hasFineLocation(): Boolean =
        ContextCompat.checkSelfPermission(
            appContext,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED

    /**
     * From P onward the global location switch is checked; earlier releases check only the GPS
     * provider, so location turned on with just the network provider reads as disabled there.
     */
    fun isLocationEnabled(): Boolean = try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            locationManager?.isLocationEnabled ?: false
        } else {
            locationManager?.isProviderEnabled(LocationManager.GPS_PROVIDER) ?: false
        }
    } catch (_: Throwable) { false }

    fun isWifiEnabled(): Boolean = try {
        wifiManager?.isWifiEnabled ?: false
    } catch (_: Throwable) { false }

    fun linkInfo(): WifiLinkInfo {
        // Without a Wi-Fi service the record carries only the permission and location flags, and
        // no network details are added.
        val wm = wifiManager ?: return WifiLinkInfo(
            hasLocationPermission = hasFineLocation(),
            locationEnabled = isLocationEnabled()
        )
        val fine = hasFineLocation()
        val locationEnabled = isLocationEnabled()
        val wi = try { wm.connectionInfo } catch (_: Throwable) { null }
        // The not-connected path still goes through withNetwork, so addresses and DNS of whatever
        // network is active are filled in.
        if (wi == null || !isConnected(wi)) {
            return withNetwork(
                WifiLinkInfo(
                    connected = false,
                    hasLocationPermission = fine,
                    locationEnabled = locationEnabled
                ),
                activeLinkProperties()
            )
        }

        // Scan results supply width and a fallback frequency and standard that WifiInfo may lack;
        // BSSIDs are compared without regard to case.
        val scan = safeScanResults()
        val currentBssid = wi.bssid ?: ""
        val match = scan.firstOrNull { it.BSSID.equals(currentBssid, ignoreCase = true) }
        val ssid = sanitizeSsid(wi.ssid)
        // WifiInfo's frequency wins when positive; otherwise the matched scan entry's frequency is
        // used, and 0 if there is no match.
        val freq = wi.frequency.takeIf { it > 0 } ?: (match?.frequency ?: 0)
        val band = Band.fromFrequency(freq)
        val widthMhz = match?.let { widthOf(it) } ?: 0
        // An unknown width is treated as 20 MHz for the noise estimate, and channelWidthKnown lets
        // callers tell the assumed width apart from a reported one.
        val effectiveWidth = if (widthMhz > 0) widthMhz else 20
        val widthKnown = widthMhz > 0
        val realFloor = readNoiseFloor(wi)
        val floor = realFloor ?: estimateNoiseFloor(band, effectiveWidth)
        // Example: RSSI -60 with an estimated floor of -95 (5 GHz, 20 MHz) gives an SNR of 35 dB;
        // the result is then kept within -5..70.
        val snr = (wi.rssi - floor).coerceIn(-5, 70)

        return withNetwork(WifiLinkInfo(
            connected = true,
            ssid = ssid,
            bssid = currentBssid,
            rssi = wi.rssi,
            frequencyMhz = freq,
            channel = channelFromFrequency(freq),
            band = band,
            channelWidthMhz = effectiveWidth,
            channelWidthKnown = widthKnown,
            wifiStandard = standardLabel(wi, match),
            linkSpeedMbps = txSpeed(wi),
            rxLinkSpeedMbps = rxSpeed(wi),
            maxLinkSpeedMbps = maxSpeed(wi),
            signalPercent = WifiManager.calculateSignalLevel(wi.rssi, 100),
            snrDb = snr,
            snrEstimated = realFloor == null,
            noiseFloorDbm = floor,
            security = securityLabel(wi, match),
            hasLocationPermission = fine,
            locationEnabled = locationEnabled
        ), activeLinkProperties())
    }

    /** 主动请求扫描并返回周边 AP 列表。被系统限流时返回最近一次缓存结果。 */
    fun scanNow(): ScanOutcome {
        // The started flag is false when startScan returns false or throws anything except
        // SecurityException; a SecurityException ends the call with its message instead.
        val wm = wifiManager
            ?: return ScanOutcome(emptyList(), "设备不支持 Wi-Fi", false)
        if (!hasFineLocation()) {
            return ScanOutcome(emptyList(), "缺少定位权限，无法扫描周边 Wi-Fi", false)
        }
        val started = try {
            @Suppress("DEPRECATION")
            wm.startScan()
        } catch (e: SecurityException) {
            return ScanOutcome(emptyList(), "扫描被系统拒绝：${e.message}", false)
        } catch (_: Throwable) { false }

        // startScan only requests a scan, so the results read right after it are whatever the
        // system holds at this moment, not necessarily the new scan.
        val results = safeScanResults()
        val currentBssid = try { wm.connectionInfo?.bssid ?: "" } catch (_: Throwable) { "" }
        // distinctBy keeps the first entry for each BSSID, so all entries with an empty BSSID
        // collapse into one; the list is then sorted by RSSI, strongest first.
        val list = results
            .mapNotNull { toNeighbor(it, currentBssid) }
            .distinctBy { it.bssid }
            .sortedByDescending { it.rssi }

        // 没有扫描结果时提示可能被系统限流
        val hint = if (results.isEmpty())
            "系统暂时没有返回扫描结果（可能被限流，稍后再试）" else null
        // The hint depends on the raw results, so if every entry is dropped by toNeighbor the list
        // is empty while the hint stays null.
        return ScanOutcome(list, hint, started)
    }

    /** 仅读取系统最近一次缓存的扫描结果，不主动触发扫描。 */
    fun cachedScan(): List<NeighborAp> {
        // The pipeline is the same as in scanNow, without a scan request; without fine location
        // permission it returns an empty list.
        val currentBssid = try { wifiManager?.connectionInfo?.bssid ?: "" } catch (_: Throwable) { "" }
        return safeScanResults()
            .mapNotNull { toNeighbor(it, currentBssid) }
            .distinctBy { it.bssid }
            .sortedByDescending { it.rssi }
    }

    /**
     * A networkId of -1 means no network is configured for the link; otherwise at least one of IP
     * address, SSID or BSSID must be present.
     */
    private fun isConnected(wi: WifiInfo): Boolean =
        wi.networkId != -1 && (wi.ipAddress != 0 || !wi.ssid.isNullOrEmpty() || !wi.bssid.isNullOrEmpty())

    private fun safeScanResults(): List<ScanResult> = try {
        // Permission is checked before reading, so the list comes back empty when fine location
        // has not been granted.
        if (!hasFineLocation()) emptyList() else wifiManager?.scanResults ?: emptyList()
    } catch (e: SecurityException) {
        emptyList()
    } catch (_: Throwable) { emptyList() }

    /**
     * Example: "\"Home\"" becomes Home; the "<unknown ssid>" placeholder and "0x" become empty.
     * Only outer whitespace is trimmed, and it is trimmed before the quotes are removed.
     */
    private fun sanitizeSsid(raw: String?): String = when (val s = raw?.trim()?.removeSurrounding("\"")) {
        null, "<unknown ssid>", "0x" -> ""
        else -> s
    }

    private fun txSpeed(wi: WifiInfo): Int = try {
        // Before Q a single linkSpeed is reported, so tx and rx speeds come out equal there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) wi.txLinkSpeedMbps
        else @Suppress("DEPRECATION") wi.linkSpeed
    } catch (_: Throwable) { 0 }

    private fun rxSpeed(wi: WifiInfo): Int = try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) wi.rxLinkSpeedMbps
        else @Suppress("DEPRECATION") wi.linkSpeed
    } catch (_: Throwable) { 0 }

    private fun maxSpeed(wi: WifiInfo): Int = try {
        // 0 means unknown; it is always 0 below R.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) wi.maxSupportedTxLinkSpeedMbps else 0
    } catch (_: Throwable) { 0 }

    private fun standardLabel(wi: WifiInfo, match: ScanResult?): String {
        // The connection's own standard is preferred, with the matching scan result as a fallback;
        // below R the label is always the "not available" text.
        val std = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val fromLink = wi.wifiStandard
            if (fromLink != ScanResult.WIFI_STANDARD_UNKNOWN) fromLink
            else match?.wifiStandard ?: ScanResult.WIFI_STANDARD_UNKNOWN
        } else ScanResult.WIFI_STANDARD_UNKNOWN
        return when (std) {
            ScanResult.WIFI_STANDARD_LEGACY -> "802.11 legacy"
            ScanResult.WIFI_STANDARD_11N -> "Wi-Fi 4 (802.11n)"
            ScanResult.WIFI_STANDARD_11AC -> "Wi-Fi 5 (802.11ac)"
            ScanResult.WIFI_STANDARD_11AX -> "Wi-Fi 6 (802.11ax)"
            ScanResult.WIFI_STANDARD_11AD -> "802.11ad"
            ScanResult.WIFI_STANDARD_11BE -> "Wi-Fi 7 (802.11be)"
            else -> if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) "Android 11 以下不可用" else "未知"
        }
    }

    private fun securityLabel(wi: WifiInfo, match: ScanResult?): String = when {
        // Android 12+ 优先使用 WifiInfo.currentSecurityType，取不到时回退到扫描结果的 capabilities
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> {
            try {
                // Unknown or unlisted security types map to null, so the capability-string parser
                // decides the label.
                when (wi.currentSecurityType) {
                    WifiInfo.SECURITY_TYPE_OPEN -> "开放"
                    WifiInfo.SECURITY_TYPE_WEP -> "WEP"
                    WifiInfo.SECURITY_TYPE_PSK -> "WPA2/WPA-PSK"
                    WifiInfo.SECURITY_TYPE_EAP -> "WPA2/WPA3-Enterprise"
                    WifiInfo.SECURITY_TYPE_SAE -> "WPA3-SAE"
                    WifiInfo.SECURITY_TYPE_EAP_WPA3_ENTERPRISE_192_BIT -> "WPA3-Enterprise 192"
                    WifiInfo.SECURITY_TYPE_OWE -> "OWE"
                    WifiInfo.SECURITY_TYPE_WAPI_PSK -> "WAPI-PSK"
                    WifiInfo.SECURITY_TYPE_WAPI_CERT -> "WAPI-CERT"
                    else -> null
                }
            } catch (_: Throwable) { null }
                ?: securityFromCapabilities(match?.capabilities ?: "")
        }
        else -> securityFromCapabilities(match?.capabilities ?: "")
    }

    @Suppress("NewApi")
    private fun widthOf(sr: ScanResult): Int = try {
        when (sr.channelWidth) {
            ScanResult.CHANNEL_WIDTH_20MHZ -> 20
            ScanResult.CHANNEL_WIDTH_40MHZ -> 40
            ScanResult.CHANNEL_WIDTH_80MHZ -> 80
            ScanResult.CHANNEL_WIDTH_160MHZ -> 160
            // 80+80 MHz is reported as 80, the width of one segment.
            ScanResult.CHANNEL_WIDTH_80MHZ_PLUS_MHZ -> 80
            ScanResult.CHANNEL_WIDTH_320MHZ -> 320
            else -> 0
        }
    } catch (_: Throwable) { 0 }

    /**
     * 读取 Linux WEXT 暴露的真实接收底噪。只有取到数值才算 snrEstimated=false。
     */
    private fun readNoiseFloor(wi: WifiInfo): Int? {
        return try {
            val file = File("/proc/net/wireless")
            if (!file.canRead()) return null
            val lines = file.readLines()
            val ifaceName = activeInterfaceName()
            for (line in lines) {
                // Lines without a colon carry no interface data and are skipped.
                if (!line.contains(":")) continue
                val name = line.substringBefore(":").trim()
                // The match uses contains, so the interface name only needs to appear inside the
                // name field; when the name is unknown, the first line with a plausible noise
                // value wins.
                if (ifaceName.isNotEmpty() && !name.contains(ifaceName)) continue
                val fields = line.substringAfter(":").trim()
                    .split(Regex("\\s+"))
                    .filter { it.isNotEmpty() }
                if (fields.size >= 4) {
                    // This takes the fourth whitespace-separated field after the colon (status,
                    // link, level, noise). /proc values end in '.', as in "-92.", so the dot is
                    // removed before parsing.
                    // Anything outside -115..-30 is ignored and the next line is tried.
                    val noise = fields[3].removeSuffix(".").toDoubleOrNull()
                    // toInt truncates toward zero, so -92.7 becomes -92.
                    if (noise != null && noise in -115.0..-30.0) return noise.toInt()
                }
            }
            null
        } catch (_: Throwable) { null }
    }

    private fun activeInterfaceName(): String = try {
        // This is the default network's interface, which may not be Wi-Fi; in that case no /proc
        // line matches and the floor falls back to the estimate.
        connectivity?.getLinkProperties(connectivity.activeNetwork)?.interfaceName ?: ""
    } catch (_: Throwable) { "" }

    /** 按频段和信道宽度估算底噪（dBm），仅在读不到真实底噪时使用。 */
    private fun estimateNoiseFloor(band: Band, widthMhz: Int): Int = when (band) {
        // Each doubling of width raises the estimated floor by 3 dB, and 6 GHz sits 3 dB below 5
        // GHz at the same width; 320 MHz uses the 160 MHz value.
        Band.BAND_2G -> if (widthMhz >= 40) -89 else -92
        Band.BAND_5G -> when {
            widthMhz >= 160 -> -86
            widthMhz >= 80 -> -89
            widthMhz >= 40 -> -92
            else -> -95
        }
        Band.BAND_6G -> when {
            widthMhz >= 160 -> -89
            widthMhz >= 80 -> -92
            widthMhz >= 40 -> -95
            else -> -98
        }
        // An unknown band gets -92 regardless of width.
        Band.UNKNOWN -> -92
    }

    private fun activeLinkProperties(): LinkProperties? = try {
        connectivity?.let { cm -> cm.activeNetwork?.let { cm.getLinkProperties(it) } }
    } catch (_: Throwable) { null }

    private fun activeCapabilities(): NetworkCapabilities? = try {
        connectivity?.let { cm -> cm.activeNetwork?.let { cm.getNetworkCapabilities(it) } }
    } catch (_: Throwable) { null }

    private fun withNetwork(base: WifiLinkInfo, props: LinkProperties?): WifiLinkInfo {
        // Without link properties the base record is returned unchanged and capabilities are not
        // read.
        if (props == null) return base
        val caps = activeCapabilities()
        val linkAddrs = props.linkAddresses.mapNotNull { it.address }
        val v4 = linkAddrs.filterIsInstance<Inet4Address>()
        val v6 = linkAddrs.filterIsInstance<Inet6Address>()
            .filterNot { it.isLinkLocalAddress }
        // The result is the first default route's gateway that is not null, and empty when no
        // default route carries one.
        val gateway = props.routes
            .firstOrNull { it.isDefaultRoute && it.gateway != null }
            ?.gateway?.hostAddress
            ?: props.routes.firstOrNull { it.isDefaultRoute }?.gateway?.hostAddress
            .orEmpty()
        // Server order is kept, so the first entry becomes dnsPrimary.
        val dnsList = props.dnsServers.mapNotNull { it.hostAddress }
        val dhcpServer = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try { props.dhcpServerAddress?.hostAddress ?: "" } catch (_: Throwable) { "" }
        } else ""
        // isMetered is true only when capabilities were read and lack NOT_METERED; with no
        // capabilities, isVpn and isMetered are false and both bandwidths are 0. mtu is 0 below Q.
        return base.copy(
            ipv4 = v4.firstOrNull()?.hostAddress.orEmpty(),
            ipv6 = v6.mapNotNull { it.hostAddress },
            gateway = gateway,
            dns = dnsList,
            dnsPrimary = dnsList.firstOrNull().orEmpty(),
            dhcpServer = dhcpServer,
            mtu = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) props.mtu else 0,
            interfaceName = props.interfaceName.orEmpty(),
            isVpn = caps?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true,
            isMetered = caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED) == false,
            upstreamKbps = caps?.linkUpstreamBandwidthKbps ?: 0,
            downstreamKbps = caps?.linkDownstreamBandwidthKbps ?: 0
        )
    }

    /**
     * The checks are substring tests and the first match wins, so order matters:
     * "[RSN-PSK+SAE-CCMP][ESS]" gives WPA3-SAE, while "[RSN-PSK-CCMP][ESS]" falls through to WPA2.
     */
    private fun securityFromCapabilities(cap: String): String = when {
        cap.contains("SAE") && cap.contains("RSN") -> "WPA3-SAE"
        cap.contains("SUITE_B_192") -> "WPA3-Enterprise 192"
        cap.contains("OWE") -> "OWE"
        cap.contains("RSN") -> "WPA2"
        cap.contains("WPA") -> "WPA"
        cap.contains("WEP") -> "WEP"
        cap.contains("[ESS]") -> "开放"
        else -> "未知"
    }

    private fun toNeighbor(scan: ScanResult, currentBssid: String): NeighborAp? {
        val freq = scan.frequency
        // Entries without a positive frequency are dropped, so they never reach the list.
        if (freq <= 0) return null
        val band = Band.fromFrequency(freq)
        val widthMhz = widthOf(scan)
        val dist = estimateDistanceM(scan.level, freq)
        val bssid = scan.BSSID ?: ""
        val ssidFixed = sanitizeSsid(scan.SSID)
        val displaySsid = if (ssidFixed.isEmpty()) "(隐藏)" else ssidFixed
        // An empty BSSID never counts as the connected AP, even when the current BSSID is also
        // empty.
        val isLink = bssid.isNotEmpty() && bssid.equals(currentBssid, ignoreCase = true)
        val stdLabel = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            when (scan.wifiStandard) {
                ScanResult.WIFI_STANDARD_11N -> "Wi-Fi 4"
                ScanResult.WIFI_STANDARD_11AC -> "Wi-Fi 5"
                ScanResult.WIFI_STANDARD_11AX -> "Wi-Fi 6"
                ScanResult.WIFI_STANDARD_11AD -> "802.11ad"
                ScanResult.WIFI_STANDARD_11BE -> "Wi-Fi 7"
                else -> "—"
            }
        } else "—"
        return NeighborAp(
            ssid = displaySsid,
            bssid = bssid,
            rssi = scan.level,
            frequencyMhz = freq,
            channel = channelFromFrequency(freq),
            band = band,
            widthMhz = widthMhz,
            standard = stdLabel,
            security = securityFromCapabilities(scan.capabilities ?: ""),
            isConnected = isLink,
            distanceM = dist
        )
    }

    /** 按自由空间路径损耗模型粗略估算距离（米），结果限制在 1–200 之间。 */
    private fun estimateDistanceM(rssi: Int, freqMhz: Int): Int {
        // PL(dB) = 27.55 - 20log10(f) + |RSSI|; d = 10^(PL/20)
        val pl = 27.55 - 20 * log10(freqMhz.toDouble()) + Math.abs(rssi)
        // Example: -60 dBm at 2437 MHz gives PL = 27.55 - 67.74 + 60 = 19.81, and 10^(19.81/20) ≈
        // 9.78, which becomes 9 m. At -70 dBm and 5180 MHz the result is about 14 m.
        val d = 10.0.pow(pl / 20.0)
        // Values under 1 become 1, for example -30 dBm at 2437 MHz (d ≈ 0.31); values over 200
        // become 200; everything in between is truncated.
        return if (d < 1) 1 else if (d > 200) 200 else d.toInt()
    }
}
