/*
 * Shows a latency-test screen where the user picks a transport, a probe target and a test length,
 * starts or stops a test on MainViewModel, and watches live RTT samples, statistics and a score.
 * LatencyScreen reads all of its data from the view model's flows and sends user choices back
 * through the view model's setters. Most selection handlers ignore taps while a test is running.
 * Dialog visibility and matrix expansion are local remembered state. CustomTargetDialog collects a
 * host and port and returns them through a callback, and ChoiceChip is the pill used by every
 * selector row.
 */
package com.eldavo.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.eldavo.app.MainViewModel
import com.eldavo.app.data.RttSample
import com.eldavo.app.data.RttStats
import com.eldavo.app.data.Scoring
import com.eldavo.app.data.fmt0
import com.eldavo.app.data.fmt1
import com.eldavo.app.net.ProbeTargets
import com.eldavo.app.net.Transport
import com.eldavo.app.ui.components.MatrixGrid
import com.eldavo.app.ui.components.MetricTile
import com.eldavo.app.ui.components.RttChart
import com.eldavo.app.ui.components.SectionCard
import com.eldavo.app.ui.components.qualityColor
import com.eldavo.app.ui.theme.danger
import com.eldavo.app.ui.theme.lime
import com.eldavo.app.ui.theme.mint
import com.eldavo.app.ui.theme.pitchBlack
import com.eldavo.app.ui.theme.pitchDark
import com.eldavo.app.ui.theme.surface1
import com.eldavo.app.ui.theme.surface2
import com.eldavo.app.ui.theme.textPrimary
import com.eldavo.app.ui.theme.textSecondary
import com.eldavo.app.ui.theme.textTertiary
import com.eldavo.app.ui.theme.warn

@Composable
fun LatencyScreen(vm: MainViewModel) {
    // Each flow is collected only while the lifecycle is at least STARTED, and any emission
    // recomposes the whole screen. That includes the RttStats.from call in the score card.
    val target by vm.target.collectAsStateWithLifecycle()
    val targets by vm.targets.collectAsStateWithLifecycle()
    val running by vm.running.collectAsStateWithLifecycle()
    val samples by vm.samples.collectAsStateWithLifecycle()
    val live by vm.liveStats.collectAsStateWithLifecycle()
    val score by vm.liveScore.collectAsStateWithLifecycle()
    val elapsed by vm.elapsedMs.collectAsStateWithLifecycle()
    val duration by vm.durationSec.collectAsStateWithLifecycle()
    val testError by vm.testError.collectAsStateWithLifecycle()

    // remember keeps these flags across recompositions but not across configuration changes, so
    // rotation closes the dialog and re-expands the matrix.
    var showCustomDialog by remember { mutableStateOf(false) }
    var showMatrix by remember { mutableStateOf(true) }

    // The padding comes after verticalScroll, so it is applied inside the scrolling content and
    // scrolls with it.
    Column(
        Modifier
            .fillMaxSize()
            .background(pitchDark)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp)
            .padding(top = 12.dp, bottom = 24.dp),
    ) {
        Text("延迟测试", style = MaterialTheme.typography.headlineLarge, color = textPrimary)
        // This when is used as an expression, so it must cover every Transport entry. Adding an
        // entry means updating this block and the explanation block at the end.
        Text(
            when (target.transport) {
                Transport.UDP_STUN -> "UDP/STUN 最接近联机游戏的真实往返"
                Transport.TCP -> "TCP 握手往返，贴近登录 / 匹配链路"
                Transport.ICMP -> "系统 ping，仅作参考"
            },
            style = MaterialTheme.typography.bodySmall, color = textTertiary,
        )
        Spacer(Modifier.height(14.dp))

        // 传输方式
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Chips follow the declaration order of Transport.entries, and a tap is dropped while
            // a test runs.
            Transport.entries.forEach { t ->
                ChoiceChip(text = t.short, selected = target.transport == t,
                    onClick = { if (!running) vm.selectTransport(t) })
            }
        }
        Spacer(Modifier.height(10.dp))

        // 对战服矩阵（省 × 运营商），只在 UDP 模式显示
        val matrixNodes = if (target.transport == Transport.UDP_STUN)
            // Only UDP_STUN targets that have a matrixKey form the grid. In the other modes the
            // list is empty, which hides the whole matrix section and changes the node filter
            // below.
            targets.filter { it.matrixKey != null } else emptyList()

        if (matrixNodes.isNotEmpty()) {
            // The header shows the current target and toggles the grid. Its subtitle shows
            // province, ISP and RTT for a matrix node, or region and endpoint otherwise.
            Surface(
                onClick = { showMatrix = !showMatrix },
                shape = RoundedCornerShape(12.dp),
                color = surface2,
                contentColor = textPrimary,
                modifier = Modifier.fillMaxWidth(),
            ) {
                Row(Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(target.name, color = textPrimary, style = MaterialTheme.typography.labelLarge)
                        Text(
                            if (target.matrixKey != null)
                                "${target.province}${target.isp} · ${target.rttMs.fmt1()}ms"
                            else
                                "${target.region} · ${target.displayEndpoint}",
                            color = textTertiary, style = MaterialTheme.typography.labelSmall,
                        )
                    }
                    Text(if (showMatrix) "收起 ▲" else "切换节点 ▼",
                        color = lime, style = MaterialTheme.typography.labelSmall)
                }
            }

            if (showMatrix) {
                Spacer(Modifier.height(6.dp))
                Text(
                    "对战服矩阵 · 省 × 运营商（服务器列表抓包中位 RTT / ms，×N 为同组节点数）",
                    color = textTertiary,
                    style = MaterialTheme.typography.labelSmall,
                )
                Spacer(Modifier.height(6.dp))
                // Selecting a cell narrows matrixNodes to that cell's province and ISP and lets
                // ProbeTargets.bestTarget pick one. If it returns null, the target stays
                // unchanged. enabled = !running blocks cell taps during a test.
                MatrixGrid(
                    cells = ProbeTargets.matrixCells(matrixNodes, target),
                    enabled = !running,
                    onSelect = { cell ->
                        val best = ProbeTargets.bestTarget(
                            matrixNodes.filter { it.province == cell.province && it.isp == cell.isp })
                        best?.let { vm.setTarget(it) }
                    },
                )
            }

            // 同省同运营商的多个节点 → 横向切换
            val sameGroup = matrixNodes.filter {
                // Nodes sharing the current target's province and ISP are listed again so the user
                // can choose a specific node rather than the one bestTarget chose.
                it.province == target.province && it.isp == target.isp
            }
            // With a single node this row would only repeat the grid cell, so it needs at least
            // two. For example, three nodes in one group show the label "（3 个）" and three chips.
            if (sameGroup.size > 1) {
                Spacer(Modifier.height(8.dp))
                Text(
                    "同组节点 · ${target.province}${target.isp}（${sameGroup.size} 个）",
                    color = textTertiary, style = MaterialTheme.typography.labelSmall,
                )
                Spacer(Modifier.height(4.dp))
                LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    items(sameGroup) { t ->
                        ChoiceChip(
                            text = "${t.isp} ${t.rttMs.fmt1()}ms",
                            selected = target.name == t.name,
                            onClick = { if (!running) vm.setTarget(t) },
                        )
                    }
                }
            }
            Spacer(Modifier.height(10.dp))
        }

        // 节点选择（非矩阵节点 / ICMP / TCP）
        val filtered = if (matrixNodes.isNotEmpty())
            // When the grid is shown, matrix nodes are left out here because the grid already
            // offers them. Otherwise every target of the current transport gets a chip.
            targets.filter { it.transport == target.transport && it.matrixKey == null }
        else
            targets.filter { it.transport == target.transport }
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            items(filtered) { t ->
                ChoiceChip(text = t.name, selected = target.name == t.name,
                    onClick = { if (!running) vm.setTarget(t) })
            }
            // This chip appears only once a custom target exists and is highlighted when the
            // current target is not built in. Its onClick does nothing.
            if (vm.hasCustomTarget()) item {
                ChoiceChip(text = "自定义", selected = !target.builtIn, onClick = {})
            }
            item {
                // This chip only opens the dialog. The dialog always creates a UDP_STUN target.
                ChoiceChip(text = "＋ 自定义", selected = false, onClick = { showCustomDialog = true })
            }
        }
        Spacer(Modifier.height(8.dp))
        // Matrix nodes omit the endpoint here. Other targets show region, endpoint and note.
        Text(
            if (target.matrixKey != null) "${target.region} · ${target.note}"
            else "${target.region} · ${target.displayEndpoint} · ${target.note}",
            color = textTertiary, style = MaterialTheme.typography.labelSmall,
        )
        Spacer(Modifier.height(12.dp))

        // 时长
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically) {
            Text("时长", color = textTertiary, style = MaterialTheme.typography.labelMedium)
            // The durations are in seconds. The progress bar and button label both treat duration
            // as seconds and elapsed as milliseconds.
            listOf(30, 60, 120).forEach { s ->
                ChoiceChip(text = "${s}s", selected = duration == s,
                    onClick = { if (!running) vm.setDuration(s) })
            }
        }
        Spacer(Modifier.height(14.dp))

        // 开始 / 停止
        Button(
            onClick = { if (running) vm.stopTest() else vm.startTest() },
            modifier = Modifier.fillMaxWidth().height(52.dp),
            shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = if (running) surface2 else lime,
                contentColor = if (running) textPrimary else pitchBlack,
            ),
        ) {
            if (running) {
                CircularProgressIndicator(Modifier.size(18.dp), color = lime, strokeWidth = 2.dp)
                Spacer(Modifier.width(10.dp))
                // Shows elapsed seconds against the chosen length and the number of samples
                // collected so far.
                Text("${elapsed / 1000}s / ${duration}s · ${samples.size} 个样本",
                    style = MaterialTheme.typography.labelLarge)
                Spacer(Modifier.weight(1f))
                Icon(Icons.Default.Stop, "停止", tint = danger)
            } else {
                Icon(Icons.Default.PlayArrow, null)
                Spacer(Modifier.width(8.dp))
                Text("开始测试", style = MaterialTheme.typography.labelLarge)
            }
        }
        if (running) {
            Spacer(Modifier.height(8.dp))
            LinearProgressIndicator(
                { (elapsed / (duration * 1000f)).coerceIn(0f, 1f) },
                Modifier.fillMaxWidth(), color = lime, trackColor = surface2,
            )
        }

        // The error card appears only while testError is non-null. It tints the danger colour to
        // 12 % alpha behind text drawn in full danger.
        testError?.let {
            Spacer(Modifier.height(10.dp))
            Surface(shape = RoundedCornerShape(12.dp), color = danger.copy(alpha = 0.12f)) {
                Text(it, Modifier.padding(12.dp), color = danger,
                    style = MaterialTheme.typography.bodySmall)
            }
        }

        Spacer(Modifier.height(14.dp))

        // 曲线图
        SectionCard("延迟曲线", subtitle = "黄点 = 尖峰 · 底部红线 = 丢包/超时") {
            // The chart gets the raw sample list, including lost samples, which its subtitle says
            // are drawn as a red line at the bottom.
            RttChart(samples = samples, height = 180.dp)
        }
        Spacer(Modifier.height(12.dp))

        // 统计
        SectionCard("统计") {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // These tiles show the view model's live stats, not the stats recomputed in the
                // score card.
                MetricTile("中位", live.medianMs.fmt0(), "ms", modifier = Modifier.weight(1f))
                MetricTile("P95", live.p95Ms.fmt0(), "ms", modifier = Modifier.weight(1f))
                MetricTile("最大", live.maxMs.fmt0(), "ms", modifier = Modifier.weight(1f))
            }
            Spacer(Modifier.height(8.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Jitter thresholds are strict, so exactly 20.0 ms still shows mint. The loss
                // thresholds below are inclusive, so exactly 0.8 % already shows warn.
                MetricTile("抖动", live.jitterMs.fmt1(), "ms",
                    if (live.jitterMs > 40.0) danger else if (live.jitterMs > 20.0) warn else mint,
                    Modifier.weight(1f))
                MetricTile("丢包", live.lossPct.fmt1(), "%",
                    if (live.lossPct >= 3.0) danger else if (live.lossPct >= 0.8) warn else mint,
                    Modifier.weight(1f))
                // Shows received packets over sent packets, so 290/300 means 10 probes got no
                // reply.
                MetricTile("样本", "${live.received}", "/${live.sent}", modifier = Modifier.weight(1f))
            }
            Spacer(Modifier.height(8.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                MetricTile("最小", live.minMs.fmt0(), "ms", modifier = Modifier.weight(1f))
                MetricTile("平均", live.avgMs.fmt0(), "ms", modifier = Modifier.weight(1f))
                MetricTile("P99", live.p99Ms.fmt0(), "ms", modifier = Modifier.weight(1f))
            }
        }

        // The score card is drawn only after liveScore becomes non-null.
        score?.let {
            Spacer(Modifier.height(12.dp))
            SectionCard("体验评分") {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The grade's colour comes from the score's quality through qualityColor.
                    Text(it.grade, style = MaterialTheme.typography.displayMedium,
                        color = qualityColor(it.quality))
                    Spacer(Modifier.width(12.dp))
                    Column {
                        Text(it.headline, style = MaterialTheme.typography.titleLarge,
                            color = textPrimary)
                        Text(it.detail, style = MaterialTheme.typography.bodySmall,
                            color = textTertiary)
                    }
                }
                Spacer(Modifier.height(10.dp))
                // RttStats.from runs over the full sample list on every recomposition of this
                // card. It supplies the spike count, spike threshold and longest loss streak,
                // which the live stats tiles do not show.
                val stats = RttStats.from(samples)
                Text(
                    "主观参考：${Scoring.latencyLabel(stats.medianMs)}；" +
                        "尖峰 ${stats.spikeCount} 次（阈值 ${stats.spikeThresholdMs.fmt0()}ms），" +
                        "最长连续丢包 ${stats.longestLossStreak} 包。",
                    style = MaterialTheme.typography.bodySmall, color = textSecondary,
                )
            }
        }

        Spacer(Modifier.height(12.dp))
        // The probe intervals in these texts are display text only. Nothing on this screen sets
        // the probe rate.
        Text(
            when (target.transport) {
                Transport.UDP_STUN ->
                    "原理：每 200ms 向 STUN 服务器发送一个 UDP 包并等待响应。与 ICMP ping 不同，这条路径和游戏的数据流一样走 UDP，且整个测试复用同一个 NAT 映射，结果更接近实际对局。"
                Transport.TCP ->
                    "原理：每 300ms 发起一次 TCP 握手（连上即断开），测到的是 SYN → SYN-ACK 的往返。它代表登录、匹配这类 TCP 链路的水平；对局本身走 TURN/UDP，请看 UDP 页。"
                Transport.ICMP ->
                    "原理：每秒调用一次系统 ping。Android 不允许普通应用开 raw socket，部分机型不可用或精度较低，仅作参考。"
            },
            color = textTertiary, style = MaterialTheme.typography.labelSmall,
        )
    }

    // The dialog sits outside the scrolling Column, and its visibility depends only on
    // showCustomDialog. Confirming always saves the custom target as UDP_STUN, whatever transport
    // is selected, and then closes the dialog.
    if (showCustomDialog) {
        CustomTargetDialog(
            initialHost = "", initialPort = "3478",
            onDismiss = { showCustomDialog = false },
            onConfirm = { host, port ->
                vm.setCustomTarget(host, port, Transport.UDP_STUN)
                showCustomDialog = false
            },
        )
    }
}

/**
 * Collects a host and port. onConfirm fires only for a non-blank host, and the dialog does not
 * close itself; the caller must clear its flag in onConfirm or onDismiss.
 */
@Composable
private fun CustomTargetDialog(
    initialHost: String,
    initialPort: String,
    onDismiss: () -> Unit,
    onConfirm: (String, Int) -> Unit,
) {
    // These remember blocks have no keys, so the initial values are read only when the dialog
    // enters composition. Because the caller composes it only while the flag is set, the fields
    // reset each time the dialog opens.
    var host by remember { mutableStateOf(initialHost) }
    var port by remember { mutableStateOf(initialPort) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = {
                val p = port.toIntOrNull()?.coerceIn(1, 65535) ?: 3478
                if (host.isNotBlank()) onConfirm(host.trim(), p)
            }) { Text("使用", color = lime) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
        title = { Text("自定义测试目标") },
        text = {
            Column {
                Text(
                    "填入游戏服务器 IP 或域名。UDP 端口通常为 3478（STUN）或游戏实际端口。",
                    color = textTertiary, style = MaterialTheme.typography.bodySmall,
                )
                Spacer(Modifier.height(12.dp))
                OutlinedTextField(
                    value = host, onValueChange = { host = it },
                    label = { Text("IP 或域名") }, singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(
                    value = port, onValueChange = { port = it.filter(Char::isDigit) },
                    label = { Text("端口（UDP）") }, singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    modifier = Modifier.fillMaxWidth(),
                )
                Spacer(Modifier.height(8.dp))
                Text(
                    "注意：目标必须是会响应 UDP 的 STUN 风格服务；普通游戏服务器不会回显探测包，会显示 100% 丢包。",
                    color = warn, style = MaterialTheme.typography.labelSmall,
                )
            }
        },
        containerColor = surface1, titleContentColor = textPrimary,
        textContentColor = textSecondary,
    )
}

/**
 * A pill button used by every selector row. It is lime with pitchBlack text when selected and
 * surface2 with secondary text otherwise. A corner radius of 99 dp is larger than half the chip's
 * height, so both ends are fully rounded.
 */
@Composable
fun ChoiceChip(text: String, selected: Boolean, onClick: () -> Unit) {
    Surface(
        onClick = onClick, shape = RoundedCornerShape(99.dp),
        color = if (selected) lime else surface2,
        contentColor = if (selected) pitchBlack else textSecondary,
    ) {
        Text(text, modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp),
            style = MaterialTheme.typography.labelMedium)
    }
}
