/*
 * Builds a scrollable Wi-Fi diagnostics screen from six state flows exposed by MainViewModel and
 * sends back only one action, a scan request. A header with a scan button stays visible in every
 * state. When the link reports no connection, one placeholder card replaces the rest. Otherwise
 * the screen shows cards for the link summary, signal and noise, channel congestion with a channel
 * tip from ChannelAnalyzer, detailed link parameters and nearby access points. snrExplanation
 * turns an SNR value into a one-line verdict using fixed dB thresholds.
 */
package com.eldavo.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.eldavo.app.MainViewModel
import com.eldavo.app.data.ChannelAnalyzer
import com.eldavo.app.ui.components.BandPill
import com.eldavo.app.ui.components.ChannelBars
import com.eldavo.app.ui.components.KeyValueRow
import com.eldavo.app.ui.components.MetricTile
import com.eldavo.app.ui.components.NeighborRow
import com.eldavo.app.ui.components.Placeholder
import com.eldavo.app.ui.components.SectionCard
import com.eldavo.app.ui.components.SignalBars
import com.eldavo.app.ui.theme.danger
import com.eldavo.app.ui.theme.lime
import com.eldavo.app.ui.theme.mint
import com.eldavo.app.ui.theme.pitchBlack
import com.eldavo.app.ui.theme.pitchDark
import com.eldavo.app.ui.theme.textPrimary
import com.eldavo.app.ui.theme.textSecondary
import com.eldavo.app.ui.theme.textTertiary
import com.eldavo.app.ui.theme.warn

/**
 * The screen holds no state of its own beyond scroll position, so every value shown is derived
 * from the view model's flows on each recomposition.
 */
@Composable
fun WifiScreen(vm: MainViewModel) {
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, and each
    // emission recomposes the screen with the new value.
    val link by vm.link.collectAsStateWithLifecycle()
    val neighbors by vm.neighbors.collectAsStateWithLifecycle()
    val loads by vm.channelLoads.collectAsStateWithLifecycle()
    val congestion by vm.congestion.collectAsStateWithLifecycle()
    val scanning by vm.scanning.collectAsStateWithLifecycle()
    val scanInfo by vm.scanInfo.collectAsStateWithLifecycle()

    // Padding comes after verticalScroll, so the insets sit inside the scrolled content, while the
    // background covers the full screen behind it.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(pitchDark)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp)
            .padding(top = 12.dp, bottom = 24.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text("Wi-Fi 链路", color = textPrimary, style = MaterialTheme.typography.headlineLarge)
                Text("物理层与链路层指标", color = textTertiary, style = MaterialTheme.typography.bodySmall)
            }
            // Disabling the button while scanning is true keeps the UI from starting a second scan
            // before the current one reports back.
            Button(
                onClick = { vm.scan() },
                enabled = !scanning,
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.buttonColors(containerColor = lime, contentColor = pitchBlack),
                contentPadding = PaddingValues(horizontal = 14.dp, vertical = 8.dp),
            ) {
                // The spinner takes the icon's place while a scan runs, so the button keeps its
                // spacer and label and barely changes width.
                if (scanning) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(14.dp),
                        strokeWidth = 2.dp,
                        color = pitchBlack,
                    )
                } else {
                    Icon(Icons.Default.Refresh, null, modifier = Modifier.size(16.dp))
                }
                Spacer(Modifier.width(5.dp))
                Text("扫描", style = MaterialTheme.typography.labelMedium)
            }
        }
        Spacer(Modifier.height(14.dp))

        // return@Column leaves only the content lambda, so the header and scan button above stay
        // composed while every card below is skipped.
        if (!link.connected) {
            SectionCard { Placeholder("未连接 Wi-Fi，请连接后再进行测试") }
            return@Column
        }

        // Connection summary
        SectionCard {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    // An empty SSID is shown with a hidden-network label instead of a blank title.
                    Text(
                        text = link.ssid.ifEmpty { "隐藏网络" },
                        color = textPrimary,
                        style = MaterialTheme.typography.headlineMedium,
                    )
                    Spacer(Modifier.height(4.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        BandPill(link.band)
                        Spacer(Modifier.width(6.dp))
                        Text(
                            "信道 ${link.channel} · ${link.widthLabel} · ${link.wifiStandard}",
                            color = textTertiary,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
                Column(horizontalAlignment = Alignment.End) {
                    SignalBars(rssi = link.rssi)
                    Spacer(Modifier.height(4.dp))
                    // The -65 dBm cut-off is inclusive: -65 shows in mint and -66 in warn.
                    Text(
                        "${link.rssi} dBm",
                        color = if (link.rssi >= -65) mint else warn,
                        style = MaterialTheme.typography.titleMedium,
                    )
                }
            }

            Spacer(Modifier.height(14.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // When the width is unknown, the unit is blanked so the tile does not show a unit
                // next to the unknown-value text.
                MetricTile(
                    label = "信道宽度",
                    value = if (link.channelWidthKnown) "${link.channelWidthMhz}" else "未知",
                    unit = if (link.channelWidthKnown) "MHz" else "",
                    modifier = Modifier.weight(1f),
                )
                MetricTile(
                    label = "接收速率",
                    value = "${link.rxLinkSpeedMbps}",
                    unit = "Mbps",
                    modifier = Modifier.weight(1f),
                )
                MetricTile(
                    label = "发送速率",
                    value = "${link.linkSpeedMbps}",
                    unit = "Mbps",
                    modifier = Modifier.weight(1f),
                )
            }
        }

        Spacer(Modifier.height(12.dp))

        // SNR / noise
        SectionCard(
            title = "信噪比与噪声",
            subtitle = if (link.snrEstimated) {
                "噪声底为估算值（Android 公开 API 不提供，root 后可读实测值）"
            } else {
                "噪声底来自 /proc/net/wireless（实测）"
            },
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                MetricTile("信号", "${link.rssi}", "dBm", modifier = Modifier.weight(1f))
                // A null noise floor or SNR is shown as 0. The same 0 drives the SNR accent and
                // the explanation below, so a missing SNR lands in the lowest bands.
                MetricTile("噪声底", "${link.noiseFloorDbm ?: 0}", "dBm", modifier = Modifier.weight(1f))
                MetricTile(
                    label = "信噪比",
                    value = "${link.snrDb ?: 0}",
                    unit = "dB",
                    accent = when {
                        (link.snrDb ?: 0) < 15 -> danger
                        (link.snrDb ?: 0) < 25 -> warn
                        else -> mint
                    },
                    modifier = Modifier.weight(1f),
                )
            }
            Spacer(Modifier.height(10.dp))
            Text(
                text = snrExplanation(link.snrDb ?: 0),
                color = textSecondary,
                style = MaterialTheme.typography.bodySmall,
            )
        }

        Spacer(Modifier.height(12.dp))

        // Channel utilization
        SectionCard(
            title = "信道拥挤度",
            subtitle = "当前干扰评分 $congestion / 100",
        ) {
            // The row cap of 12 is passed through to ChannelBars together with the per-channel
            // loads from the view model.
            ChannelBars(loads = loads, maxRows = 12)
            Spacer(Modifier.height(10.dp))
            HorizontalDivider(color = Color.White.copy(alpha = 0.06f))
            Spacer(Modifier.height(10.dp))
            // The suggestion is recomputed from the neighbor list and the current band on each
            // recomposition. A null result means no channel is proposed.
            val best = ChannelAnalyzer.suggestChannel(neighbors, link.band)
            // The 35 cut-off on the congestion score picks the message. At 35 or more with a
            // suggested channel, the tip names that channel. At 35 or more without one, it advises
            // picking a channel by hand. Below 35, it says no change is needed. The text colour
            // uses the same cut-off.
            val tip = if (best != null && congestion >= 35) {
                "建议：把路由器 ${link.band.short} 信道改为 $best（当前干扰最低）"
            } else if (congestion >= 35) {
                "干扰偏高，可在路由器后台手动选择更空闲的信道。"
            } else {
                "当前信道比较干净，无需调整。"
            }
            Text(tip, color = if (congestion >= 35) warn else mint, style = MaterialTheme.typography.bodySmall)
        }

        Spacer(Modifier.height(12.dp))

        // Details
        SectionCard(title = "详细参数") {
            // Empty string fields in this card are shown as an em dash, so each row keeps its
            // value column filled.
            KeyValueRow("BSSID", link.bssid.ifEmpty { "—" })
            KeyValueRow("标准", link.wifiStandard)
            KeyValueRow("安全", link.security.ifEmpty { "—" })
            KeyValueRow("频段", "${link.band.label}（${link.frequencyMhz} MHz）")
            KeyValueRow("最大速率", "${link.maxLinkSpeedMbps} Mbps")
            KeyValueRow("信号百分比", "${link.signalPercent}%")
            KeyValueRow("IPv4", link.ipv4.ifEmpty { "—" })
            KeyValueRow("网关", link.gateway.ifEmpty { "—" })
            // An empty DNS list joins to an empty string, which then falls back to the dash.
            KeyValueRow("DNS", link.dns.joinToString(", ").ifEmpty { "—" })
            // The DHCP and IPv6 rows appear only when data exists, and only the first IPv6 address
            // is listed.
            if (link.dhcpServer.isNotEmpty()) KeyValueRow("DHCP", link.dhcpServer)
            if (link.ipv6.isNotEmpty()) KeyValueRow("IPv6", link.ipv6.first())
            // An MTU of zero or less is treated as unavailable and shown as a dash.
            KeyValueRow("接口 / MTU", "${link.interfaceName.ifEmpty { "—" }} / ${if (link.mtu > 0) link.mtu else "—"}")
            // Integer division truncates kbps to whole Mbps. For example, 2500 kbps shows as 2,
            // and anything under 1000 kbps shows as 0.
            KeyValueRow("系统估计带宽", "↓${link.downstreamKbps / 1000} / ↑${link.upstreamKbps / 1000} Mbps")
            if (link.isVpn) KeyValueRow("VPN", "已启用")
            if (link.isMetered) KeyValueRow("计费网络", "是")
        }

        Spacer(Modifier.height(12.dp))

        // Neighbors
        SectionCard(
            title = "周边 Wi-Fi",
            subtitle = scanInfo ?: "共 ${neighbors.size} 个 AP",
        ) {
            // With no neighbors yet, the placeholder tells apart a scan in progress from a prompt
            // to press the scan button.
            if (neighbors.isEmpty()) {
                Placeholder(if (scanning) "扫描中…" else "点击右上角「扫描」获取周边 AP")
            } else {
                Column {
                    // take(18) keeps the first 18 entries in the order the flow delivers them. A
                    // thin divider follows each row.
                    neighbors.take(18).forEach { n ->
                        NeighborRow(n)
                        HorizontalDivider(color = Color.White.copy(alpha = 0.04f))
                    }
                }
                // The overflow note appears only past 18 entries and reports the full count.
                if (neighbors.size > 18) {
                    Spacer(Modifier.height(6.dp))
                    Text(
                        "仅显示信号最强的 18 个，共 ${neighbors.size} 个",
                        color = textTertiary,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
        }

        Spacer(Modifier.height(12.dp))

        Text(
            "说明：Android 不允许普通应用读取 802.11 重传计数、CCA 信道占用率等底层计数器；本页的噪声底与信噪比为按频段/带宽的模型估算。root 设备可读取 /proc/net/wireless 得到实测噪声。",
            color = textTertiary,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}

/**
 * Each band is half-open and checked from the bottom. For example, 9 falls in the first band, 24
 * in the third, and 35 or more in the last. Negative values count as the lowest band.
 */
private fun snrExplanation(snr: Int): String = when {
    snr < 10 -> "信噪比极低：信号几乎被噪声淹没，Wi-Fi 会大量重传，联机基本不可用。"
    snr < 15 -> "信噪比过低：能连上但很不稳定，延迟尖峰和丢包会很常见。"
    snr < 25 -> "信噪比一般：普通使用够用，高码率或高干扰时会降速。"
    snr < 35 -> "信噪比良好：链路有足够余量，适合实时对战。"
    else -> "信噪比优秀：物理层条件很好。"
}

// Shown when the device is not connected to Wi-Fi
@Composable
internal fun WifiDisconnectedPlaceholder() {
    // Wraps the shared Placeholder with a fixed message so callers need no text of their own.
    Placeholder("未连接 Wi-Fi，无法读取链路信息")
}
