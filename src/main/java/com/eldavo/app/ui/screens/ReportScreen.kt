/*
 * Builds the report tab: the current report in full, or a placeholder when there is none, followed
 * by the saved history and a settings card. Report, history and target come from MainViewModel
 * flows collected with lifecycle awareness. Every action is a call back into the view model:
 * opening, deleting, exporting, changing the download URL and clearing the custom target. Exports
 * come back as files, which shareFile hands to other apps through FileProvider and a chooser. The
 * small composables at the end hold the button, icon and dialog contents.
 */
package com.eldavo.app.ui.screens

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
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
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.eldavo.app.MainViewModel
import com.eldavo.app.data.Diagnosis
import com.eldavo.app.data.ReportSummary
import com.eldavo.app.data.TestReport
import com.eldavo.app.data.fmt0
import com.eldavo.app.data.fmt1
import com.eldavo.app.ui.components.FindingCard
import com.eldavo.app.ui.components.MatrixGrid
import com.eldavo.app.ui.components.MetricTile
import com.eldavo.app.ui.components.Placeholder
import com.eldavo.app.ui.components.RttChart
import com.eldavo.app.ui.components.ScoreRing
import com.eldavo.app.ui.components.SectionCard
import com.eldavo.app.ui.components.StatLine
import com.eldavo.app.ui.components.qualityColor
import com.eldavo.app.ui.components.scoreColor
import com.eldavo.app.ui.theme.lime
import com.eldavo.app.ui.theme.pitchBlack
import com.eldavo.app.ui.theme.pitchDark
import com.eldavo.app.ui.theme.surface1
import com.eldavo.app.ui.theme.textPrimary
import com.eldavo.app.ui.theme.textSecondary
import com.eldavo.app.ui.theme.textTertiary
import com.eldavo.app.ui.theme.warn
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Composable
fun ReportScreen(vm: MainViewModel) {
    // The composition's context is needed later to build the share URI and start the chooser.
    val context = LocalContext.current
    // Null until a test has run or a history entry has been opened; the layout branches on it
    // below.
    val report by vm.report.collectAsStateWithLifecycle()
    val history by vm.history.collectAsStateWithLifecycle()
    // Collected so the clear button follows the saved custom target: clearing it changes the target.
    val target by vm.target.collectAsStateWithLifecycle()
    // hasCustomTarget() is a plain call, not observable state, so keying on target recomputes it
    // whenever that flow emits; without the key it would keep its first answer.
    val hasCustomTarget = remember(target) { vm.hasCustomTarget() }
    // Plain remember, so an open dialog closes again after rotation.
    var showUrlDialog by remember { mutableStateOf(false) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(pitchDark)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp)
            .padding(top = 12.dp, bottom = 24.dp),
    ) {
        Text("报告", color = textPrimary, style = MaterialTheme.typography.headlineLarge)
        Text("体检结果、历史记录与设置", color = textTertiary, style = MaterialTheme.typography.bodySmall)
        Spacer(Modifier.height(14.dp))

        // Local copy so the null check smart-casts.
        val r = report
        // With no report, the export buttons are hidden along with the body.
        if (r == null) {
            SectionCard { EmptyReportPlaceholder() }
        } else {
            ReportBody(r)
            Spacer(Modifier.height(12.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // A null file from exportHtml means there is nothing to share, so no chooser
                // opens.
                Button(
                    onClick = { vm.exportHtml(r)?.let { shareFile(context, it, "text/html") } },
                    modifier = Modifier.weight(1f),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = lime, contentColor = pitchBlack),
                ) { ShareHtmlReportButtonContent() }
                // Same flow as the HTML export but with JSON and its MIME type; this button wraps
                // its content instead of taking the spare width.
                OutlinedButton(
                    onClick = { vm.exportJson(r)?.let { shareFile(context, it, "application/json") } },
                    shape = RoundedCornerShape(12.dp),
                ) { ExportJsonButtonContent() }
            }
        }

        Spacer(Modifier.height(12.dp))
        // The subtitle counts every history entry, and all rows are laid out at once inside the
        // scrolling column.
        SectionCard(title = "历史记录", subtitle = "共 ${history.size} 份，点击打开") {
            if (history.isEmpty()) {
                Placeholder("暂无历史报告")
            } else {
                // Each row acts by report id. A divider follows every row, the last one included.
                history.forEach { h ->
                    HistoryRow(h, onOpen = { vm.openReport(h.id) }, onDelete = { vm.deleteReport(h.id) })
                    HorizontalDivider(color = Color.White.copy(alpha = 0.04f))
                }
            }
        }

        Spacer(Modifier.height(12.dp))
        SectionCard(title = "设置") {
            Row(verticalAlignment = Alignment.CenterVertically) {
                TextButton(onClick = { showUrlDialog = true }) { EditSpeedTestUrlButtonContent() }
                // Shown only while a custom target is saved; clearing it makes target emit, which
                // recomputes the flag and hides this button.
                if (hasCustomTarget) {
                    TextButton(onClick = { vm.clearCustomTarget() }) { ClearCustomTargetButtonContent() }
                }
            }
        }
    }

    // Every way of closing the dialog clears the same flag, and only the confirm button saves.
    if (showUrlDialog) {
        // Plain remember: the field starts from the saved URL each time the dialog opens.
        var url by remember { mutableStateOf(vm.downloadUrl()) }
        AlertDialog(
            onDismissRequest = { showUrlDialog = false },
            confirmButton = {
                TextButton(onClick = { vm.setDownloadUrl(url); showUrlDialog = false }) { SaveButtonContent() }
            },
            dismissButton = { TextButton(onClick = { showUrlDialog = false }) { CancelButtonContent() } },
            title = { DownloadUrlDialogTitle() },
            text = {
                OutlinedTextField(
                    value = url, onValueChange = { url = it },
                    label = { DownloadUrlFieldLabel() }, singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
            },
            containerColor = surface1,
        )
    }
}

/**
 * Renders one report: a summary card with headline, score ring, RTT chart and six metric tiles,
 * then the findings, the optional checks and the server matrix, each only when present.
 */
@Composable
private fun ReportBody(r: TestReport) {
    SectionCard(
        title = r.targetName,
        subtitle = "${r.createdAtLabel} · ${r.transport} · ${r.targetEndpoint}",
    ) {
        // The one-line headline is recomputed from the report's Wi-Fi, stats, congestion and
        // findings by Diagnosis rather than read from the report.
        Text(
            Diagnosis.headline(r.wifi, r.stats, r.congestion, r.findings),
            color = textSecondary, style = MaterialTheme.typography.bodySmall,
        )
        Spacer(Modifier.height(12.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            ScoreRing(score = r.score.score, grade = r.score.grade, label = "${r.score.score} 分")
            Spacer(Modifier.width(14.dp))
            Column {
                Text(r.score.headline, color = qualityColor(r.score.quality), style = MaterialTheme.typography.titleLarge)
                Text(r.score.detail, color = textTertiary, style = MaterialTheme.typography.bodySmall)
            }
        }
        Spacer(Modifier.height(12.dp))
        RttChart(samples = r.samples)
        Spacer(Modifier.height(10.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Median, P95 and max show whole milliseconds, while jitter and loss keep one decimal.
            MetricTile("中位", r.stats.medianMs.fmt0(), "ms", modifier = Modifier.weight(1f))
            MetricTile("抖动", r.stats.jitterMs.fmt1(), "ms", modifier = Modifier.weight(1f))
            MetricTile("丢包", r.stats.lossPct.fmt1(), "%", modifier = Modifier.weight(1f))
        }
        Spacer(Modifier.height(8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            MetricTile("P95", r.stats.p95Ms.fmt0(), "ms", modifier = Modifier.weight(1f))
            MetricTile("最大", r.stats.maxMs.fmt0(), "ms", modifier = Modifier.weight(1f))
            // Received over sent: 98 answers out of 100 probes renders the value 98 with the unit
            // /100.
            MetricTile("样本", "${r.stats.received}", "/${r.stats.sent}", modifier = Modifier.weight(1f))
        }
    }

    if (r.findings.isNotEmpty()) {
        Spacer(Modifier.height(16.dp))
        Text("诊断与建议", style = MaterialTheme.typography.titleLarge, color = textPrimary)
        Spacer(Modifier.height(8.dp))
        r.findings.forEach {
            FindingCard(it)
            Spacer(Modifier.height(8.dp))
        }
    }

    // The optional checks share one card; each block shows only when the report holds it.
    if (r.nat != null || r.bufferbloat != null || r.dns.isNotEmpty() || r.throughput != null) {
        Spacer(Modifier.height(8.dp))
        // One line per check the report holds, in a fixed order: NAT, bufferbloat, each DNS host,
        // then throughput.
        SectionCard(title = "联机能力") {
            r.nat?.let { StatLine("NAT 类型", "${it.behavior.short} · ${it.verdict}") }
            r.bufferbloat?.let {
                StatLine("Bufferbloat", "${it.grade} · 满载 +${it.increaseMs.fmt0()} ms", valueColor = qualityColor(it.quality))
            }
            r.dns.forEach { d ->
                StatLine("DNS ${d.host}", if (d.error != null) "失败" else "${d.avgMs.fmt0()} ms")
            }
            r.throughput?.let {
                // A failed check shows only 失败 here, while the HTML export also prints the error
                // text.
                StatLine("下载带宽", if (it.error != null) "失败" else "${it.mbps.fmt0()} Mbps")
            }
        }
    }

    if (r.matrix.isNotEmpty()) {
        Spacer(Modifier.height(12.dp))
        SectionCard(title = "对战服矩阵") { MatrixGrid(cells = r.matrix) }
    }
}

/**
 * One history entry: the grade coloured by score, a title, a local timestamp and a metrics line.
 * Tapping the row opens the report, and the trailing icon deletes it.
 */
@Composable
private fun HistoryRow(h: ReportSummary, onOpen: () -> Unit, onDelete: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onOpen).padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(h.grade, color = scoreColor(h.score), style = MaterialTheme.typography.headlineMedium,
            modifier = Modifier.width(36.dp))
        Column(Modifier.weight(1f)) {
            Text("${h.targetName} · ${h.score} 分", color = textPrimary, style = MaterialTheme.typography.bodyMedium)
            // createdAt is read as epoch milliseconds and formatted in the device's default locale
            // and time zone.
            Text(
                SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date(h.createdAt)),
                color = textTertiary, style = MaterialTheme.typography.labelSmall,
            )
            // The SSID and band suffix is added only when the entry has an SSID.
            Text(
                "中位 ${h.medianMs.fmt0()}ms · 抖动 ${h.jitterMs.fmt1()}ms · 丢包 ${h.lossPct.fmt1()}%" +
                    if (h.ssid.isNotEmpty()) " · ${h.ssid} ${h.band}" else "",
                color = textTertiary, style = MaterialTheme.typography.labelSmall,
            )
        }
        // The icon is its own click target, so tapping it deletes the entry without also opening
        // the row.
        IconButton(onClick = onDelete) { DeleteReportIcon() }
    }
}

/** Sends [file] through the FileProvider to whichever app the user picks. */
private fun shareFile(context: Context, file: File, mime: String) {
    // The authority must match the FileProvider declared in the manifest, and the file must lie
    // under one of its configured paths, or getUriForFile throws.
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
    // The read grant lets the chosen app open the content URI without any storage permission.
    // createChooser shows the picker even when a default handler exists.
    val send = Intent(Intent.ACTION_SEND)
        .setType(mime)
        .putExtra(Intent.EXTRA_STREAM, uri)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    context.startActivity(Intent.createChooser(send, null))
}

// Shown when no report has been produced yet
@Composable
internal fun EmptyReportPlaceholder() {
    // Points the user to the two places a report can come from: the Overview one-tap check and a
    // latency test.
    Placeholder("还没有报告。回到「概览」运行一次一键体检，或到「延迟」做一次测试。")
}

// Content of the "share HTML report" button
@Composable
internal fun RowScope.ShareHtmlReportButtonContent() {
    // No content description, because the text beside it already names the button for screen
    // readers.
    Icon(Icons.Default.Share, null, Modifier.size(17.dp))
    Spacer(Modifier.width(6.dp))
    Text("分享 HTML 报告", style = MaterialTheme.typography.labelLarge)
}

/**
 * RowScope receiver means this can only be placed in a row slot, such as a button's content.
 */
@Composable
internal fun RowScope.ExportJsonButtonContent() {
    Text("导出 JSON", style = MaterialTheme.typography.labelMedium)
}

@Composable
internal fun DeleteReportIcon() {
    // This icon has no text beside it, so it needs its own description for screen readers.
    Icon(Icons.Default.Delete, "删除", Modifier.size(18.dp), textTertiary)
}

@Composable
internal fun RowScope.EditSpeedTestUrlButtonContent() {
    // Only opens the dialog; ReportScreen reads and saves the URL itself.
    Text("修改测速地址", color = lime, style = MaterialTheme.typography.labelMedium)
}

@Composable
internal fun RowScope.ClearCustomTargetButtonContent() {
    // Drawn in the warn colour because the action removes the saved target.
    Text("清除自定义目标", color = warn, style = MaterialTheme.typography.labelMedium)
}

@Composable
internal fun RowScope.SaveButtonContent() {
    Text("保存", color = lime)
}

@Composable
internal fun RowScope.CancelButtonContent() {
    Text("取消", color = textTertiary)
}

// Title of the download URL dialog
@Composable
internal fun DownloadUrlDialogTitle() {
    Text("下载测速地址", color = textPrimary)
}

// Label of the download URL text field
@Composable
internal fun DownloadUrlFieldLabel() {
    // An empty field falls back to the default CDN address.
    Text("URL（留空 = 网易官方 CDN）")
}
