/*
 * Renders the overview tab from state flows on MainViewModel, collected with lifecycle awareness
 * so the screen recomposes whenever any of them emits. Link and congestion feed a locally derived
 * link score. Link, neighbors, live stats and congestion feed a diagnosis list, which is computed
 * only while connected. Taps go back to the view model (refresh, scan, runFullCheck, stopTest) or
 * out through the onNavigate and onRequestPermissions callbacks. Apart from remembered lambdas and
 * derived values, the screen keeps no state of its own. PermissionBanner picks one warning by
 * priority: permission first, then the location switch, then the connection.
 */
package com.eldavo.app.ui.screens

import android.content.Intent
import android.provider.Settings
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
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
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.eldavo.app.MainViewModel
import com.eldavo.app.data.Diagnosis
import com.eldavo.app.data.Scoring
import com.eldavo.app.data.Severity
import com.eldavo.app.ui.Tab
import com.eldavo.app.ui.components.BandPill
import com.eldavo.app.ui.components.FindingCard
import com.eldavo.app.ui.components.MetricTile
import com.eldavo.app.ui.components.ScoreRing
import com.eldavo.app.ui.components.SectionCard
import com.eldavo.app.ui.components.SignalBars
import com.eldavo.app.ui.components.scoreColor
import com.eldavo.app.ui.theme.danger
import com.eldavo.app.ui.theme.lime
import com.eldavo.app.ui.theme.mint
import com.eldavo.app.ui.theme.pitchBlack
import com.eldavo.app.ui.theme.pitchDark
import com.eldavo.app.ui.theme.surface2
import com.eldavo.app.ui.theme.textPrimary
import com.eldavo.app.ui.theme.textSecondary
import com.eldavo.app.ui.theme.textTertiary
import com.eldavo.app.ui.theme.warn

@Composable
fun OverviewScreen(
    vm: MainViewModel,
    onNavigate: (Tab) -> Unit,
    onRequestPermissions: () -> Unit,
) {
    val context = LocalContext.current
    val link by vm.link.collectAsStateWithLifecycle()
    val stats by vm.liveStats.collectAsStateWithLifecycle()
    val score by vm.liveScore.collectAsStateWithLifecycle()
    val running by vm.running.collectAsStateWithLifecycle()
    val phase by vm.phase.collectAsStateWithLifecycle()
    val congestion by vm.congestion.collectAsStateWithLifecycle()
    val neighbors by vm.neighbors.collectAsStateWithLifecycle()
    val report by vm.report.collectAsStateWithLifecycle()
    val elapsedMs by vm.elapsedMs.collectAsStateWithLifecycle()
    val durationSec by vm.durationSec.collectAsStateWithLifecycle()
    // Testing is true while the latency test runs or while any phase label is set. This keeps the
    // button in stop mode through every step of the full check, not only during the latency part.
    val testing = running || phase != null

    // Keyed on link and congestion, so the score is recomputed only when one of them changes. It
    // is converted to Int so it can be graded against the whole-number thresholds in the score
    // card below.
    val linkScore = remember(link, congestion) { Scoring.linkScore(link, congestion).toInt() }
    // Stats is a key, so the findings refresh as live latency samples arrive. When disconnected
    // the list is empty, which hides the whole diagnosis section further down.
    val diagnoses = remember(link, neighbors, stats, congestion) {
        if (link.connected) Diagnosis.analyze(link, neighbors, stats, congestion) else emptyList()
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(pitchDark)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp)
            .padding(top = 12.dp, bottom = 24.dp)
    ) {
        // Header
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text("EldaVo", color = textPrimary, style = MaterialTheme.typography.headlineLarge)
                Text("为实况足球做的网络体检", color = textTertiary, style = MaterialTheme.typography.bodySmall)
            }
            // Remembered per view model so the same lambda instance survives recomposition. The
            // link is refreshed first, then a neighbour scan is started.
            IconButton(onClick = remember(vm) { { vm.refresh(); vm.scan() } }) {
                Icon(Icons.Default.Refresh, contentDescription = "刷新", tint = lime)
            }
        }

        Spacer(Modifier.height(14.dp))

        // Permission / reality banner
        if (!link.hasLocationPermission || !link.locationEnabled || !link.connected) {
            // Remembered per context. runCatching absorbs a failure to start the settings
            // activity, such as no activity handling the intent. The trailing Unit gives the
            // lambda the type () -> Unit instead of () -> Result<Unit>, which is what
            // PermissionBanner's onOpenSettings expects.
            val openLocationSettings = remember(context) {
                {
                    runCatching {
                        context.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                    }
                    Unit
                }
            }
            // All three flags are passed in, and the banner itself shows only the first failing
            // condition.
            PermissionBanner(link.hasLocationPermission, link.locationEnabled, link.connected, onRequestPermissions, openLocationSettings)
            Spacer(Modifier.height(12.dp))
        }

        // ── Live card: signal + co-channel interference ──
        SectionCard {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    // An empty SSID while connected is shown with the hidden-network label instead
                    // of a blank title.
                    Text(
                        if (link.connected) link.ssid.ifEmpty { "隐藏网络" } else "未连接 Wi-Fi",
                        color = if (link.connected) textPrimary else textTertiary,
                        style = MaterialTheme.typography.headlineMedium,
                    )
                    Spacer(Modifier.height(5.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        if (link.connected) {
                            BandPill(link.band)
                            Spacer(Modifier.width(6.dp))
                            Text("信道 ${link.channel} · ${link.widthLabel}", color = textTertiary, style = MaterialTheme.typography.bodySmall)
                        } else {
                            Text("请连接 Wi-Fi 后重试", color = textTertiary, style = MaterialTheme.typography.bodySmall)
                        }
                    }
                    if (link.connected) {
                        Spacer(Modifier.height(4.dp))
                        Text(link.wifiStandard, color = textTertiary, style = MaterialTheme.typography.bodySmall)
                    }
                }
                if (link.connected) {
                    Column(horizontalAlignment = Alignment.End) {
                        SignalBars(link.rssi)
                        Spacer(Modifier.height(6.dp))
                        // At -65 dBm or stronger the value is shown in mint. At -66 dBm or weaker
                        // it is shown in warn.
                        Text("${link.rssi} dBm", color = if (link.rssi >= -65) mint else warn, style = MaterialTheme.typography.titleMedium)
                    }
                }
            }

            if (link.connected) {
                Spacer(Modifier.height(14.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    MetricTile(
                        label = "协商速率",
                        value = link.rxLinkSpeedMbps.toString(),
                        unit = "Mbps",
                        modifier = Modifier.weight(1f),
                    )
                    // A null SNR is displayed as 0. The label gains an "estimated" marker when
                    // snrEstimated is set.
                    MetricTile(
                        label = if (link.snrEstimated) "信噪比（估）" else "信噪比",
                        value = (link.snrDb ?: 0).toString(),
                        unit = "dB",
                        modifier = Modifier.weight(1f),
                    )
                    // The accent follows the congestion value on its 0–100 scale. For example, 40
                    // falls below 65 but reaches 35, so it is drawn in warn.
                    MetricTile(
                        label = "同频干扰",
                        value = "$congestion",
                        unit = "/100",
                        accent = when {
                            congestion >= 65 -> danger
                            congestion >= 35 -> warn
                            else -> mint
                        },
                        modifier = Modifier.weight(1f),
                    )
                }
            }
        }

        Spacer(Modifier.height(12.dp))

        // ── Headline scores ──
        SectionCard(title = "当前评分") {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Grade bands are 85 and up S, 70–84 A, 55–69 B, 35–54 C, below 35 D. For example,
                // a link score of 60 fails the 85 and 70 checks and passes 55, giving B.
                // Semicolons put several when branches on one line.
                ScoreRing(
                    score = linkScore,
                    grade = when {
                        linkScore >= 85 -> "S"; linkScore >= 70 -> "A"; linkScore >= 55 -> "B"
                        linkScore >= 35 -> "C"; else -> "D"
                    },
                    label = "Wi-Fi 链路",
                )
                // Score stays null until a latency test has produced one. Until then this ring
                // shows 0, a dash grade and the "not tested" label.
                val cardScore = score?.score ?: 0
                ScoreRing(
                    score = cardScore,
                    grade = score?.grade ?: "—",
                    label = if (score == null) "未测延迟" else "网络体验",
                )
            }
            Spacer(Modifier.height(10.dp))
            // Score is a delegated property and cannot be smart-cast, so !! is needed even after
            // the null check. Without a score, the fallback text depends on whether Wi-Fi is
            // connected.
            Text(
                if (score != null) "${score!!.headline} · ${score!!.detail}"
                else if (link.connected) "运行一次延迟测试，得到完整的网络体验评分。"
                else "连接 Wi-Fi 后开始检测。",
                color = textSecondary,
                style = MaterialTheme.typography.bodySmall,
            )
        }

        Spacer(Modifier.height(12.dp))

        // ── One-tap full check ──
        Button(
            onClick = remember(testing, vm) {
                {
                    // The lambda is keyed on testing, so it is rebuilt when the mode flips.
                    // Without that key a stale lambda would keep the old flag and start a new
                    // check instead of stopping the running one.
                    if (testing) vm.stopTest()
                    else vm.runFullCheck()
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .height(54.dp),
            shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = if (testing) surface2 else lime,
                contentColor = if (testing) textPrimary else pitchBlack,
            ),
        ) {
            if (testing) {
                CircularProgressIndicator(modifier = Modifier.size(18.dp), color = lime, strokeWidth = 2.dp)
                Spacer(Modifier.width(10.dp))
                // The phase label takes precedence. Otherwise, while running, integer division
                // shows whole elapsed seconds against the configured duration: 12345 ms reads as
                // 12s. With neither, the text is just the stop label.
                Text(
                    phase ?: if (running) "延迟测试中 ${elapsedMs / 1000}s / ${durationSec}s" else "停止",
                    style = MaterialTheme.typography.labelLarge,
                )
                // The weighted spacer takes the free width in the button row, pushing the stop
                // icon to the right edge.
                Spacer(Modifier.weight(1f))
                Icon(Icons.Default.Stop, contentDescription = "停止", tint = danger)
            } else {
                Icon(Icons.Default.Speed, contentDescription = null)
                Spacer(Modifier.width(8.dp))
                Text("一键体检（约 80 秒）", style = MaterialTheme.typography.labelLarge)
            }
        }
        // The list of test steps appears only when idle; during a test the button text shows
        // progress instead.
        if (!testing) {
            Spacer(Modifier.height(6.dp))
            Text(
                "依次测试：Wi-Fi 链路 → 周边信道 → NAT 类型 → DNS → 延迟 45 秒 → Bufferbloat",
                color = textTertiary,
                style = MaterialTheme.typography.labelSmall,
            )
        }

        // ── Last session ──
        report?.let { r ->
            Spacer(Modifier.height(12.dp))
            // This card appears only when a report exists. Its trailing button switches to the
            // report tab.
            SectionCard(
                title = "最近一次报告",
                subtitle = "${r.createdAtLabel} · ${r.targetName}",
                trailing = {
                    TextButton(onClick = remember(onNavigate) { { onNavigate(Tab.REPORT) } }) { Text("查看") }
                },
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        r.score.grade,
                        color = scoreColor(r.score.score),
                        style = MaterialTheme.typography.displayMedium,
                    )
                    Spacer(Modifier.width(12.dp))
                    Column {
                        Text(r.score.headline, color = textPrimary, style = MaterialTheme.typography.titleMedium)
                        // Median latency is truncated to whole milliseconds, while jitter and loss
                        // show one decimal. String.format uses the default locale, so the decimal
                        // separator follows the device settings.
                        Text(
                            "中位 ${r.stats.medianMs.toInt()}ms · 抖动 ${"%.1f".format(r.stats.jitterMs)}ms · 丢包 ${"%.1f".format(r.stats.lossPct)}%",
                            color = textTertiary,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }
        }

        // ── Diagnoses ──
        if (diagnoses.isNotEmpty()) {
            Spacer(Modifier.height(16.dp))
            Text("诊断", style = MaterialTheme.typography.titleLarge, color = textPrimary)
            Spacer(Modifier.height(8.dp))
            // Findings that are not GOOD are preferred. If every finding is GOOD, the GOOD ones
            // are shown instead, so the section is never empty. At most three are kept, in the
            // order analyze returned them. For example, five findings with two warnings show just
            // those two.
            val issues = diagnoses.filter { it.severity != Severity.GOOD }
                .ifEmpty { diagnoses }
                .take(3)
            issues.forEach {
                FindingCard(it)
                Spacer(Modifier.height(8.dp))
            }
            if (link.connected) {
                // Opens the Wi-Fi tab, with zero padding so the link lines up with the cards
                // above.
                TextButton(onClick = remember(onNavigate) { { onNavigate(Tab.WIFI) } }, contentPadding = PaddingValues(0.dp)) {
                    Text("查看周边信道与建议 →")
                }
            }
        }

        Spacer(Modifier.height(8.dp))
        Text(
            "提示：比赛前先测一次，记住你的基线延迟。对局中若手感变差，多半是抖动或丢包上升，而不是带宽不够。",
            color = textTertiary,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/**
 * Title and body use the same condition order, so they always describe the same problem. The first
 * failing check wins: with permission missing and location off, only the permission message
 * appears.
 */
@Composable
private fun PermissionBanner(
    hasPermission: Boolean,
    locationEnabled: Boolean,
    connected: Boolean,
    onRequest: () -> Unit,
    onOpenSettings: () -> Unit,
) {
    val title = when {
        !hasPermission -> "需要定位权限才能读取 Wi-Fi 详情"
        !locationEnabled -> "系统定位开关未打开"
        !connected -> "当前没有连接 Wi-Fi"
        else -> ""
    }
    val body = when {
        !hasPermission -> "Android 把 Wi-Fi 扫描与 SSID 视为位置信息，必须授予「精确位置」权限（应用不会上传任何位置数据）。"
        !locationEnabled -> "即使给了权限，系统定位关闭时扫描结果也会为空。请打开定位开关。"
        !connected -> "连接 Wi-Fi 后，所有链路指标与扫描功能才可用。"
        else -> ""
    }
    // An empty title means every check passed, so nothing is drawn. OverviewScreen only calls this
    // when at least one check fails.
    if (title.isEmpty()) return
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(warn.copy(alpha = 0.12f), RoundedCornerShape(14.dp))
            .padding(14.dp)
    ) {
        Column {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Default.Warning, contentDescription = null, modifier = Modifier.size(18.dp), tint = warn)
                Spacer(Modifier.width(8.dp))
                Text(title, color = warn, style = MaterialTheme.typography.titleMedium)
            }
            Spacer(Modifier.height(5.dp))
            Text(body, color = textSecondary, style = MaterialTheme.typography.bodySmall)
            Spacer(Modifier.height(8.dp))
            Row(verticalAlignment = Alignment.Top) {
                // The grant button appears only when permission is missing. The settings button
                // appears only when permission is granted but location is off. The disconnected
                // case shows text with no action button.
                if (!hasPermission) {
                    TextButton(onClick = onRequest, contentPadding = PaddingValues(0.dp)) { Text("授予权限") }
                    Spacer(Modifier.width(16.dp))
                }
                if (hasPermission && !locationEnabled) {
                    TextButton(onClick = onOpenSettings, contentPadding = PaddingValues(0.dp)) { Text("打开定位开关") }
                }
            }
        }
    }
}
