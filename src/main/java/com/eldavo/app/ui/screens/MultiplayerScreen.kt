/*
 * Renders a scrolling screen of four network checks: NAT mapping, bufferbloat, DNS resolution and
 * download throughput. Each check reads two flows from MainViewModel, a result and a running flag,
 * and collects them with collectAsStateWithLifecycle, so collection pauses while the screen is
 * below the started state. Each card's trailing RunChip calls the matching vm.run method and is
 * disabled while that check's flag is true, so it cannot be started twice from here. Every card
 * branches the same way: no result shows a placeholder whose text depends on the running flag, an
 * error shows the message, and otherwise the figures appear. The screen only reads state and
 * starts runs.
 */
package com.eldavo.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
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
import com.eldavo.app.data.bytesLabel
import com.eldavo.app.data.fmt0
import com.eldavo.app.net.MappingBehavior
import com.eldavo.app.ui.components.CompareBar
import com.eldavo.app.ui.components.Placeholder
import com.eldavo.app.ui.components.SectionCard
import com.eldavo.app.ui.components.StatLine
import com.eldavo.app.ui.components.StatusPill
import com.eldavo.app.ui.components.qualityColor
import com.eldavo.app.ui.theme.danger
import com.eldavo.app.ui.theme.lime
import com.eldavo.app.ui.theme.mint
import com.eldavo.app.ui.theme.pitchBlack
import com.eldavo.app.ui.theme.pitchDark
import com.eldavo.app.ui.theme.textPrimary
import com.eldavo.app.ui.theme.textSecondary
import com.eldavo.app.ui.theme.textTertiary
import com.eldavo.app.ui.theme.warn

/** 联机能力：NAT 类型 / Bufferbloat / DNS / 下载带宽. */
@Composable
fun MultiplayerScreen(vm: MainViewModel) {
    // Result and flag are separate flows. Once a result is non-null the card keeps showing it, and
    // the running flag then only changes the chip.
    val nat by vm.nat.collectAsStateWithLifecycle()
    val natRunning by vm.natRunning.collectAsStateWithLifecycle()
    val bbloat by vm.bbloat.collectAsStateWithLifecycle()
    val bbloatRunning by vm.bbloatRunning.collectAsStateWithLifecycle()
    val dns by vm.dns.collectAsStateWithLifecycle()
    val dnsRunning by vm.dnsRunning.collectAsStateWithLifecycle()
    val tp by vm.throughput.collectAsStateWithLifecycle()
    val tpRunning by vm.throughputRunning.collectAsStateWithLifecycle()

    // The background is applied before the padding, so it fills the whole screen edge to edge
    // while the content is inset.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(pitchDark)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp)
            .padding(top = 12.dp, bottom = 24.dp),
    ) {
        Text("联机能力", color = textPrimary, style = MaterialTheme.typography.headlineLarge)
        Text("NAT、满载延迟、DNS 与带宽", color = textTertiary, style = MaterialTheme.typography.bodySmall)

        Spacer(Modifier.height(14.dp))

        // ---- NAT type ----
        SectionCard(
            title = "NAT 类型",
            subtitle = "决定 P2P 直连成功率",
            trailing = { RunChip("探测", natRunning) { vm.runNat() } },
        ) {
            // The delegated state is copied into a local val so the null check can smart-cast it;
            // a property delegated with `by` cannot be smart-cast.
            val r = nat
            if (r == null) {
                Placeholder(if (natRunning) "正在联系 STUN 服务器…" else "尚未探测")
            } else {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Only ENDPOINT_INDEPENDENT gets mint and only BLOCKED gets danger. Every
                    // other MappingBehavior, including any added later, falls through to warn.
                    StatusPill(
                        r.behavior.short,
                        color = when (r.behavior) {
                            MappingBehavior.ENDPOINT_INDEPENDENT -> mint
                            MappingBehavior.BLOCKED -> danger
                            else -> warn
                        },
                    )
                    Spacer(Modifier.width(8.dp))
                    Text(r.verdict, color = textPrimary, style = MaterialTheme.typography.titleMedium)
                }
                Spacer(Modifier.height(10.dp))
                // An empty publicIp means no public mapping was learned, so a dash is shown
                // instead of a bare ":port".
                StatLine("公网映射", if (r.publicIp.isEmpty()) "—" else "${r.publicIp}:${r.mappedPort}")
                // When localIp is empty the local address row is dropped entirely, not shown with
                // a placeholder.
                if (r.localIp.isNotEmpty())
                    StatLine("本地地址", "${r.localIp}:${r.localPort}")
                StatLine("UDP 可用", if (r.udpWorks) "是" else "否", valueColor = if (r.udpWorks) mint else danger)
                StatLine(
                    "P2P 友好", if (r.friendly) "是" else "否",
                    valueColor = if (r.friendly) mint else warn,
                )
                Spacer(Modifier.height(10.dp))
                HorizontalDivider(color = Color.White.copy(alpha = 0.06f))
                Spacer(Modifier.height(8.dp))
                // Each entry gets one row. A successful entry shows its mappedLabel in
                // textSecondary. A failed one shows its note in danger, so a single unreachable
                // server is visible without hiding the others.
                for (m in r.mappings) {
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(vertical = 3.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(m.server, modifier = Modifier.weight(1f),
                            color = textTertiary, style = MaterialTheme.typography.labelSmall)
                        Text(
                            if (m.ok) m.mappedLabel else m.note,
                            color = if (m.ok) textSecondary else danger,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                }
                if (r.advice.isNotEmpty()) {
                    Spacer(Modifier.height(10.dp))
                    Text(r.advice, color = textSecondary, style = MaterialTheme.typography.bodySmall)
                }
            }
        }

        Spacer(Modifier.height(12.dp))

        // ---- Bufferbloat ----
        SectionCard(
            title = "Bufferbloat（满载延迟）",
            subtitle = "下载占满带宽时，游戏延迟会涨多少",
            trailing = { RunChip("测试", bbloatRunning) { vm.runBufferbloat() } },
        ) {
            val r = bbloat
            if (r == null) {
                Placeholder(if (bbloatRunning) "先测空闲延迟，再边下载边测…" else "尚未测试")
                Text(
                    "会持续下载约 15 秒，消耗 100–300MB 流量，建议在 Wi-Fi 下进行。",
                    color = textTertiary, style = MaterialTheme.typography.labelSmall,
                )
            } else if (r.error != null && r.idle.received == 0) {
                Placeholder(r.error)
            } else {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        r.grade,
                        color = qualityColor(r.quality),
                        style = MaterialTheme.typography.displayMedium,
                    )
                    Spacer(Modifier.width(12.dp))
                    Column {
                        Text(
                            "满载延迟 +${r.increaseMs.fmt0()} ms",
                            color = textPrimary, style = MaterialTheme.typography.titleLarge,
                        )
                        Text(
                            "空闲 ${r.idle.medianMs.fmt0()}ms → 满载 ${r.loaded.medianMs.fmt0()}ms",
                            color = textTertiary, style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
                Spacer(Modifier.height(12.dp))
                // Both bars share one scale: the largest of loaded p95, loaded median and 1.0. For
                // example, with idle 20, loaded median 80 and p95 140, the scale is 140, so idle
                // fills about 14% and loaded about 57%. The 1.0 floor keeps the scale positive
                // when every loaded figure is 0.
                val maxMs = maxOf(r.loaded.p95Ms, r.loaded.medianMs, 1.0)
                CompareBar("空闲中位", r.idle.medianMs, maxMs, mint)
                Spacer(Modifier.height(6.dp))
                // The loaded bar switches to danger only when the increase is strictly above 70
                // ms. An increase of exactly 70 still shows warn.
                CompareBar("满载中位", r.loaded.medianMs, maxMs,
                    if (r.increaseMs > 70) danger else warn)
                Spacer(Modifier.height(10.dp))
                Text(r.verdict, color = textSecondary, style = MaterialTheme.typography.bodySmall)
                // The download rate line is hidden when the rate is zero or negative.
                if (r.downloadMbps > 0) {
                    Spacer(Modifier.height(6.dp))
                    Text(
                        "测试期间下载速率约 ${r.downloadMbps.fmt0()} Mbps",
                        color = textTertiary, style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
        }

        Spacer(Modifier.height(12.dp))

        // ---- DNS ----
        SectionCard(
            title = "DNS 解析",
            subtitle = "影响登录、匹配与商店加载",
            trailing = { RunChip("测试", dnsRunning) { vm.runDns() } },
        ) {
            // DNS results are a list rather than a nullable value, so an empty list is the "no
            // result yet" state.
            if (dns.isEmpty()) {
                Placeholder(if (dnsRunning) "解析中…" else "尚未测试")
            } else {
                for (d in dns) {
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(vertical = 5.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(modifier = Modifier.weight(1f)) {
                            Text(d.host, color = textPrimary, style = MaterialTheme.typography.bodyMedium)
                            // The second line falls back in order: first resolved address, then
                            // the error text, then a dash when both are absent.
                            Text(
                                d.addresses.firstOrNull() ?: d.error ?: "—",
                                color = textTertiary, style = MaterialTheme.typography.labelSmall,
                            )
                        }
                        // An error takes priority over timing and shows as a failure. Otherwise an
                        // average above 150 ms is warn, and 150 or less is mint.
                        Text(
                            if (d.error != null) "失败" else "${d.avgMs.fmt0()} ms",
                            color = if (d.error != null) danger
                            else if (d.avgMs > 150) warn else mint,
                            style = MaterialTheme.typography.titleMedium,
                        )
                    }
                }
                Spacer(Modifier.height(6.dp))
                Text(
                    "含系统缓存；第一次解析通常最慢。",
                    color = textTertiary, style = MaterialTheme.typography.labelSmall,
                )
            }
        }

        Spacer(Modifier.height(12.dp))

        // ---- Download throughput ----
        SectionCard(
            title = "下载带宽",
            subtitle = "实况足球只需几 Mbps，稳定性比峰值更重要",
            trailing = { RunChip("测速", tpRunning) { vm.runThroughput() } },
        ) {
            // The result is copied to a local val for the same smart-cast reason as in the NAT
            // card.
            val r = tp
            if (r == null) {
                Placeholder(if (tpRunning) "下载中…" else "尚未测试")
            } else if (r.error != null) {
                Placeholder("测速失败：${r.error}")
                Text(
                    "可在报告页设置里更换测速地址。",
                    color = textTertiary, style = MaterialTheme.typography.labelSmall,
                )
            } else {
                // Aligning the row to Bottom lines up the large figure and the small unit. The
                // unit's extra 8 dp bottom padding lifts it toward the number's baseline.
                Row(verticalAlignment = Alignment.Bottom) {
                    Text(r.mbps.fmt0(), color = mint, style = MaterialTheme.typography.displayMedium)
                    Text(" Mbps", modifier = Modifier.padding(bottom = 8.dp),
                        color = textTertiary, style = MaterialTheme.typography.titleMedium)
                }
                Text(
                    "10 秒内下载 ${r.bytes.bytesLabel()}",
                    color = textTertiary, style = MaterialTheme.typography.bodySmall,
                )
                // The target line appears only when a host was recorded. A host containing one
                // specific domain gets an extra label after it; every other host is shown plain.
                if (r.host.isNotEmpty()) {
                    val host = r.host
                    Text(
                        if (host.contains("netease.com")) "测速目标 $host（网易机房）"
                        else "测速目标 $host",
                        color = textTertiary, style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
        }

        Spacer(Modifier.height(14.dp))
        // This is a fixed explanatory footer, shown whatever state the four checks are in.
        Text(
            "为什么关注 Bufferbloat：很多宽带测速能跑 500Mbps，"
                + "但只要有人看视频，延迟就从 20ms 涨到 200ms。"
                + "对实时对战来说，这种「队列延迟」比带宽数字重要得多。",
            color = textTertiary, style = MaterialTheme.typography.labelSmall,
        )
    }
}

/**
 * Draws the run button used in every card header. It is disabled while running, and the play icon
 * is swapped for a small spinner. Only the enabled container and content colors are set, so the
 * disabled look comes from ButtonDefaults. The spinner is given pitchBlack explicitly because it
 * does not inherit the button's content color.
 */
@Composable
private fun RunChip(text: String, running: Boolean, onClick: () -> Unit) {
    Button(
        onClick = onClick,
        enabled = !running,
        shape = RoundedCornerShape(10.dp),
        colors = ButtonDefaults.buttonColors(containerColor = lime, contentColor = pitchBlack),
        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 6.dp),
    ) {
        // The spinner is 13 dp and the icon 15 dp, which keeps the chip roughly the same width in
        // both states so the header does not jump.
        if (running) {
            CircularProgressIndicator(modifier = Modifier.size(13.dp),
                color = pitchBlack, strokeWidth = 2.dp)
        } else {
            Icon(Icons.Default.PlayArrow, null, modifier = Modifier.size(15.dp))
        }
        // The spacer and label follow either branch, so the text stays in place whether the icon
        // or the spinner is shown.
        Spacer(Modifier.width(4.dp))
        Text(text, style = MaterialTheme.typography.labelMedium)
    }
}
