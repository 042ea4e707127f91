package com.eldavo.app.data

/** 一次扫描中的周边 AP。 */
data class NeighborAp(
    val ssid: String,
    val bssid: String,
    /** dBm */
    val rssi: Int,
    val frequencyMhz: Int,
    val channel: Int,
    val band: Band,
    /** 信道带宽 MHz，0 为未知 */
    val widthMhz: Int,
    val standard: String,
    val security: String,
    /** 当前连接的 AP */
    val isConnected: Boolean,
    /** 按路径损耗估算的距离（米） */
    val distanceM: Int,
)
