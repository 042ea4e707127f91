/*
 * Draws the network-quality widgets with Jetpack Compose: an RTT area chart on a Canvas, a
 * 270-degree score arc, per-channel interference bars, a neighbor access-point row and a
 * millisecond comparison bar. RttChart maps every sample through rttXPos and rttYPos into a padded
 * plot box. It splits successful samples into runs at each failed one, then paints fill, line,
 * spike dots and loss ticks in that order, so later layers sit on top. The bar composables share
 * one shape: a rounded track Box holding an inner Box whose fractional width is clamped, so even a
 * zero value shows a sliver.
 */
package com.eldavo.app.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.eldavo.app.data.ChannelLoad
import com.eldavo.app.data.NeighborAp
import com.eldavo.app.data.RttSample
import com.eldavo.app.data.RttStats
import com.eldavo.app.data.fmt0
import com.eldavo.app.ui.theme.danger
import com.eldavo.app.ui.theme.mint
import com.eldavo.app.ui.theme.outline
import com.eldavo.app.ui.theme.surface3
import com.eldavo.app.ui.theme.textPrimary
import com.eldavo.app.ui.theme.textTertiary
import com.eldavo.app.ui.theme.warn

/**
 * Maps a value to canvas y, with zero at the bottom edge (top + h) and max at top. The ratio is
 * clamped to 0..1, so values above max pin to the top. Example: top 10, h 100, max 40, value 10
 * gives 10 + 100 - 25 = 85.
 */
private fun rttYPos(top: Float, h: Float, max: Double, value: Double): Float =
    (top + h - (value / max).coerceIn(0.0, 1.0) * h).toFloat()

/**
 * Scales a sample time linearly from left across width. Example: left 32, span 60000, width 300, t
 * 30000 gives 182. Callers pass a span of at least 1, so the division never hits zero.
 */
private fun rttXPos(left: Float, span: Long, width: Float, t: Long): Float =
    (left + t.toDouble() / span * width).toFloat()

/**
 * RTT area chart. The y-axis scales to the largest of 20 ms, p99 * 1.25 and
 * twice the median.
 */
@Composable
fun RttChart(
    samples: List<RttSample>,
    modifier: Modifier = Modifier,
    height: Dp = 172.dp,
    accent: Color = mint,
) {
    val measurer = rememberTextMeasurer()
    // Stats are recomputed only when samples changes by equality, not on every recomposition.
    val stats = remember(samples) { RttStats.from(samples) }
    val labelStyle = remember { TextStyle(color = textTertiary, fontSize = 9.sp) }

    Canvas(modifier.fillMaxWidth().height(height)) {
        val padL = 32.dp.toPx(); val padR = 8.dp.toPx()
        val padT = 10.dp.toPx(); val padB = 20.dp.toPx()
        val w = size.width - padL - padR
        val h = size.height - padT - padB
        // A canvas smaller than the padding would give a negative plot size, so nothing is drawn.
        if (w <= 0f || h <= 0f) return@Canvas

        // Example: p99 40 and median 15 give max(20, max(50, 30)) = 50. The 20 ms floor keeps a
        // flat, quiet series from filling the whole height.
        val max = maxOf(20.0, maxOf(stats.p99Ms * 1.25, stats.medianMs * 2.0))
        // The span is the largest timeMs, so no sample lands right of the plot. An empty list
        // gives a span of 1 ms, and the x label then reads 0s.
        val span = samples.maxOfOrNull { it.timeMs }?.coerceAtLeast(1L) ?: 1L

        // Horizontal ms grid + y labels
        repeat(4) { i ->
            val v = max * i / 3
            // With i = 0..3 the gridlines sit at 0, max/3, 2max/3 and max. Labels are truncated by
            // toInt, so max 50 prints 0, 16, 33, 50.
            val y = rttYPos(padT, h, max, v)
            drawLine(outline.copy(alpha = 0.28f), Offset(padL, y), Offset(size.width - padR, y), 1f)
            drawText(measurer, v.toInt().toString(),
                topLeft = Offset(2.dp.toPx(), y - 6.dp.toPx()), style = labelStyle)
        }

        // The grid and y labels are drawn before this check, so an empty chart still shows its
        // axes behind the message.
        if (samples.isEmpty()) {
            drawText(measurer, "等待数据…", topLeft = Offset(padL + 8.dp.toPx(), padT + h / 2 - 6.dp.toPx()),
                style = labelStyle.copy(fontSize = 11.sp))
            return@Canvas
        }

        // Median guide
        if (stats.medianMs > 0) {
            // The dashed guide is skipped when the median is not positive.
            val my = rttYPos(padT, h, max, stats.medianMs)
            drawLine(accent.copy(alpha = 0.45f), Offset(padL, my), Offset(size.width - padR, my),
                1f, pathEffect = PathEffect.dashPathEffect(floatArrayOf(4f, 4f)))
        }

        // Build contiguous ok segments
        val segments = mutableListOf<MutableList<Offset>>()
        // A failed sample closes the current run. Runs with fewer than two points are dropped
        // because one point makes no line or area. Example: ok, ok, fail, ok, ok, ok gives runs of
        // 2 and 3; ok, fail, ok gives none.
        var cur = mutableListOf<Offset>()
        for (s in samples) {
            if (!s.ok) {
                if (cur.size > 1) segments += cur
                cur = mutableListOf()
            } else {
                cur += Offset(rttXPos(padL, span, w, s.timeMs), rttYPos(padT, h, max, s.rttMs))
            }
        }
        // Flushes the final run, which no failed sample closed.
        if (cur.size > 1) segments += cur

        val bottom = padT + h
        // Fill
        segments.forEach { seg ->
            val p = Path().apply {
                // The fill polygon starts on the baseline under the first point, follows the data,
                // drops to the baseline under the last point and closes.
                moveTo(seg.first().x, bottom)
                seg.forEach { lineTo(it.x, it.y) }
                lineTo(seg.last().x, bottom)
                close()
            }
            // The gradient spans the whole plot height (0.18 alpha at the top, 0.01 at the
            // baseline), so every segment shares one fade regardless of its own height.
            drawPath(p, Brush.verticalGradient(
                listOf(accent.copy(alpha = 0.18f), accent.copy(alpha = 0.01f)),
                startY = padT, endY = bottom))
        }
        // Line
        segments.forEach { seg ->
            val p = Path().apply {
                moveTo(seg.first().x, seg.first().y)
                for (i in 1 until seg.size) lineTo(seg[i].x, seg[i].y)
            }
            // All lines are drawn after all fills, so no segment's fill covers another's line.
            drawPath(p, accent, style = Stroke(1.8.dp.toPx(), cap = StrokeCap.Round))
        }
        // Spike markers
        if (stats.spikeThresholdMs > 0) {
            // Only successful samples get dots; a failed sample's rttMs is never plotted.
            samples.filter { it.ok && it.rttMs > stats.spikeThresholdMs }.forEach { s ->
                drawCircle(warn, 2.dp.toPx(),
                    Offset(rttXPos(padL, span, w, s.timeMs), rttYPos(padT, h, max, s.rttMs)))
            }
        }
        // Loss marks along the bottom
        samples.filter { !it.ok }.forEach { s ->
            val x = rttXPos(padL, span, w, s.timeMs)
            // Each loss is a 9 dp tick rising from the baseline, drawn after the line so it stays
            // visible.
            drawLine(danger, Offset(x, bottom - 9.dp.toPx()), Offset(x, bottom), 2.dp.toPx())
        }
        // x axis
        drawLine(outline.copy(alpha = 0.5f), Offset(padL, bottom), Offset(size.width - padR, bottom), 1f)
        drawText(measurer, "0s", Offset(padL, size.height - 14.dp.toPx()), style = labelStyle)
        // Integer division truncates the label: a span of 59999 ms shows 59s.
        drawText(measurer, "${span / 1000}s",
            Offset(size.width - padR - 18.dp.toPx(), size.height - 14.dp.toPx()), style = labelStyle)
    }
}

/** 0–100 score as a colored arc with the grade in the center. */
@Composable
fun ScoreRing(score: Int, grade: String, label: String, modifier: Modifier = Modifier, size: Dp = 96.dp) {
    val color = scoreColor(score)
    Box(modifier.size(size), contentAlignment = Alignment.Center) {
        Canvas(Modifier.fillMaxSize()) {
            val stroke = 7.dp.toPx()
            // Compose angles run clockwise from three o'clock, so starting at 135 degrees and
            // sweeping 270 leaves a 90-degree gap centered at the bottom.
            val start = 135f
            val sweep = 270f
            // The arc is inset by half the stroke width so the stroke stays inside the canvas.
            val pad = stroke / 2
            drawArc(surface3, start, sweep, useCenter = false,
                topLeft = Offset(pad, pad), size = Size(this.size.width - stroke, this.size.height - stroke),
                style = Stroke(stroke, cap = StrokeCap.Round))
            // The score is clamped to 0..100 and scales the sweep: 50 fills 135 degrees, and 120
            // fills the full 270.
            drawArc(color, start, sweep * (score.coerceIn(0, 100) / 100f), useCenter = false,
                topLeft = Offset(pad, pad), size = Size(this.size.width - stroke, this.size.height - stroke),
                style = Stroke(stroke, cap = StrokeCap.Round))
        }
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(grade, color = color, style = MaterialTheme.typography.headlineLarge)
            Text(label, color = textTertiary, style = MaterialTheme.typography.labelSmall)
        }
    }
}

/** Per-channel interference bars, sorted by band and channel. */
@Composable
fun ChannelBars(loads: List<ChannelLoad>, modifier: Modifier = Modifier, maxRows: Int = 10) {
    // Rows are sorted by band enum order, then channel, before take(maxRows). The kept rows are
    // therefore the lowest bands and channels, not the worst ones.
    val sorted = loads.sortedWith(compareBy({ it.band.ordinal }, { it.channel }))
    if (sorted.isEmpty()) {
        Placeholder("暂无扫描数据"); return
    }
    Column(modifier, verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
        sorted.take(maxRows).forEach { ch ->
            val color = when {
                // A score of 65 or more is danger and 35 to 64 is warn. Example: 40 gives warn.
                ch.score >= 65 -> danger
                ch.score >= 35 -> warn
                else -> mint
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("${ch.channel}", modifier = Modifier.width(34.dp),
                    color = if (ch.isCurrent) textPrimary else textTertiary,
                    style = MaterialTheme.typography.labelMedium)
                Box(Modifier.weight(1f).height(9.dp)
                    .background(surface3, RoundedCornerShape(5.dp))) {
                    // The fill fraction is score/100 clamped to 0.02..1, so a score of 0 still
                    // shows a 2% stub and anything over 100 fills the track.
                    Box(Modifier.fillMaxHeight()
                        .fillMaxWidth((ch.score / 100f).coerceIn(0.02f, 1f))
                        .background(color, RoundedCornerShape(5.dp)))
                }
                Spacer(Modifier.width(8.dp))
                Text("${ch.apCount}", modifier = Modifier.width(18.dp),
                    color = textTertiary, style = MaterialTheme.typography.labelSmall)
                if (ch.isCurrent) {
                    Text("当前", color = textPrimary, style = MaterialTheme.typography.labelSmall)
                }
            }
        }
        Spacer(Modifier.height(4.dp))
        Text("条长 = 干扰评分，右侧数字 = 该信道 AP 数",
            color = textTertiary, style = MaterialTheme.typography.labelSmall)
    }
}

/** Compact row for one neighboring access point. */
@Composable
fun NeighborRow(ap: NeighborAp, modifier: Modifier = Modifier) {
    // RSSI of -60 or stronger is mint, -70 to -61 is warn, and weaker is tertiary. Example: -65
    // gives warn.
    val rssiColor = when {
        ap.rssi >= -60 -> mint
        ap.rssi >= -70 -> warn
        else -> textTertiary
    }
    Row(modifier.fillMaxWidth().padding(vertical = 7.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(ap.ssid, color = textPrimary, style = MaterialTheme.typography.bodyMedium,
                    maxLines = 1)
                if (ap.isConnected) {
                    Spacer(Modifier.width(6.dp))
                    Text("已连接", color = mint, style = MaterialTheme.typography.labelSmall)
                }
            }
            // A widthMhz of zero or below is shown as an unknown-width label instead of a number.
            Text("${ap.band.short} · CH ${ap.channel} · ${if (ap.widthMhz > 0) "${ap.widthMhz}MHz" else "带宽未知"} · ${ap.security}",
                color = textTertiary, style = MaterialTheme.typography.labelSmall)
        }
        Text("${ap.rssi}", color = rssiColor, style = MaterialTheme.typography.titleMedium)
        Text(" dBm", color = textTertiary, style = MaterialTheme.typography.labelSmall)
    }
}

/** Horizontal bar showing a value in ms relative to a maximum. */
@Composable
fun CompareBar(label: String, value: Double, maxValue: Double, color: Color, modifier: Modifier = Modifier) {
    Row(modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, modifier = Modifier.width(76.dp), color = textTertiary,
            style = MaterialTheme.typography.labelSmall)
        Box(Modifier.weight(1f).height(10.dp)
            .background(surface3, RoundedCornerShape(5.dp))) {
            // maxValue is clamped to at least 1 so the division never hits zero. Example: value 30
            // and max 120 give 0.25. The result is then clamped to 0.01..1.
            Box(Modifier.fillMaxHeight()
                .fillMaxWidth(((value / maxValue.coerceAtLeast(1.0)).toFloat()).coerceIn(0.01f, 1f))
                .background(color, RoundedCornerShape(5.dp)))
        }
        Spacer(Modifier.width(8.dp))
        Text("${value.fmt0()} ms", modifier = Modifier.width(52.dp),
            color = textPrimary, style = MaterialTheme.typography.labelMedium)
    }
}
