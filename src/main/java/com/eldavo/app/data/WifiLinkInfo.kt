/*
 * Holds one immutable snapshot of Wi-Fi link diagnostics, whose defaults describe a link with no
 * data (rssi -127, zero rates, unguessed width). Two derived members sit in the body, so equals,
 * hashCode, toString and copy ignore them.
 */
package com.eldavo.app.data

/** Wi-Fi 链路诊断快照 */
data class WifiLinkInfo(
    val connected: Boolean = false,
    val ssid: String = "",
    val bssid: String = "",
    val rssi: Int = -127, // dBm
    val frequencyMhz: Int = 0,
    val channel: Int = 0,
    val band: Band = Band.UNKNOWN,
    /** 信道带宽 MHz */
    val channelWidthMhz: Int = 20,
    val channelWidthKnown: Boolean = false,
    /** Wi-Fi 标准 */
    val wifiStandard: String = "未知",
    /** TX 链路协商速率 Mbps */
    val linkSpeedMbps: Int = 0,
    /** RX 链路协商速率 Mbps */
    val rxLinkSpeedMbps: Int = 0,
    /** 最大协商速率上限 Mbps */
    val maxLinkSpeedMbps: Int = 0,
    /** 综合信号质量 0-100 */
    val signalPercent: Int = 0,
    /** SNR dB */
    val snrDb: Int? = null,
    val snrEstimated: Boolean = true,
    val noiseFloorDbm: Int? = null,
    /** 安全类型 */
    val security: String = "",
    val ipv4: String = "",
    val gateway: String = "",
    val dns: List<String> = emptyList(),
    val dnsPrimary: String = "",
    val dhcpServer: String = "",
    val ipv6: List<String> = emptyList(),
    val mtu: Int = 0,
    val interfaceName: String = "",
    val isVpn: Boolean = false,
    val isMetered: Boolean = false,
    val downstreamKbps: Int = 0,
    val upstreamKbps: Int = 0,
    // 权限状态
    val hasLocationPermission: Boolean = false,
    val locationEnabled: Boolean = false
) {
    /**
     * Computed on first read and then cached per instance. It is true when either an IPv4 string
     * or any IPv6 address is present.
     */
    val hasIp: Boolean by lazy { ipv4.isNotEmpty() || ipv6.isNotEmpty() }
    /**
     * Recomputed on every read. For example, a known width of 80 gives "80MHz". The default 20
     * with channelWidthKnown false falls back to the same placeholder as the wifiStandard default.
     */
    val widthLabel: String get() = if (channelWidthKnown && channelWidthMhz > 0) "${channelWidthMhz}MHz" else "未知"
}
