/*
 * Maps the data enums and numeric scores to theme colors and provides small, stateless Compose
 * pieces (cards, tiles, pills, rows, signal bars) for screens to assemble. The color functions
 * feed the composables: BandPill draws with bandColor and FindingCard with severityColor, while
 * scoreColor and qualityColor are left for callers. Every composable applies the caller's modifier
 * to its outermost container, so callers control outer size and placement. The extensions at the
 * end turn durations into strings with an " ms" suffix. No state is held or shared, so calls can
 * happen in any order.
 */
package com.eldavo.app.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.eldavo.app.data.Band
import com.eldavo.app.data.Finding
import com.eldavo.app.data.Quality
import com.eldavo.app.data.Severity
import com.eldavo.app.data.fmt0
import com.eldavo.app.data.fmt1
import com.eldavo.app.ui.theme.danger
import com.eldavo.app.ui.theme.lime
import com.eldavo.app.ui.theme.mint
import com.eldavo.app.ui.theme.outline
import com.eldavo.app.ui.theme.qualityBad
import com.eldavo.app.ui.theme.qualityFair
import com.eldavo.app.ui.theme.qualityGood
import com.eldavo.app.ui.theme.qualityGreat
import com.eldavo.app.ui.theme.qualityPoor
import com.eldavo.app.ui.theme.surface1
import com.eldavo.app.ui.theme.surface2
import com.eldavo.app.ui.theme.surface3
import com.eldavo.app.ui.theme.textPrimary
import com.eldavo.app.ui.theme.textSecondary
import com.eldavo.app.ui.theme.textTertiary
import com.eldavo.app.ui.theme.warn

/** Quality taxonomy color. */
fun qualityColor(quality: Quality): Color = when (quality) {
    // The when has no else branch, so it must list every Quality constant; adding a constant to
    // Quality stops this from compiling until it is mapped here.
    Quality.GREAT -> qualityGreat
    Quality.GOOD -> qualityGood
    Quality.FAIR -> qualityFair
    Quality.POOR -> qualityPoor
    Quality.BAD -> qualityBad
}

/** Severity taxonomy color. */
fun severityColor(severity: Severity): Color = when (severity) {
    Severity.BAD -> danger
    Severity.WARN -> warn
    Severity.INFO -> textTertiary
    Severity.GOOD -> mint
}

/** Score → quality color mapping. */
fun scoreColor(score: Int): Color = when {
    // Branches are checked from the top, so each threshold is a lower bound: 85 and above is
    // great, 84 or 70 is good, 55 is fair, 34 is bad. Scores outside 0..100 still land in the top
    // or bottom branch.
    score >= 85 -> qualityGreat
    score >= 70 -> qualityGood
    score >= 55 -> qualityFair
    score >= 35 -> qualityPoor
    else -> qualityBad
}

/** WiFi band chip color. */
fun bandColor(band: Band): Color = when (band) {
    // These bands use hard-coded color literals rather than theme values, so changing the theme
    // does not affect them. UNKNOWN reuses the muted text color.
    Band.BAND_6G -> Color(0xFF8E7BFF)
    Band.BAND_5G -> Color(0xFF57C8FF)
    Band.BAND_2G -> Color(0xFFFFB020)
    Band.UNKNOWN -> textTertiary
}

/**
 * A titled dark card container.
 */
@Composable
fun SectionCard(
    title: String? = null,
    subtitle: String? = null,
    modifier: Modifier = Modifier,
    trailing: (@Composable () -> Unit)? = null,
    content: @Composable () -> Unit,
) {
    // The caller's modifier comes before fillMaxWidth, so the card always spans the full width
    // available after the caller's own modifiers.
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        color = surface1,
        border = BorderStroke(1.dp, outline.copy(alpha = 0.45f)),
    ) {
        Column(Modifier.padding(16.dp)) {
            // The subtitle and trailing slot appear only inside this block, so when title is null
            // they are ignored even if provided.
            if (title != null) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // weight(1f) lets the title column take the leftover width, which pushes the
                    // trailing content to the right edge.
                    Column(Modifier.weight(1f)) {
                        Text(title, color = textPrimary, style = MaterialTheme.typography.titleLarge)
                        if (subtitle != null) {
                            Spacer(Modifier.height(2.dp))
                            Text(subtitle, color = textTertiary, style = MaterialTheme.typography.bodySmall)
                        }
                    }
                    trailing?.invoke()
                }
                // The gap is added only with a header, so untitled cards start their content right
                // at the padding.
                Spacer(Modifier.height(12.dp))
            }
            content()
        }
    }
}

/**
 * Compact label + value tile.
 */
@Composable
fun MetricTile(
    label: String,
    value: String,
    unit: String = "",
    accent: Color = textPrimary,
    modifier: Modifier = Modifier,
) {
    // Unlike SectionCard, the tile does not fill the width; its size comes from the caller's
    // modifier, for example a weight inside a Row.
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(12.dp),
        color = surface2,
    ) {
        Column(Modifier.padding(horizontal = 12.dp, vertical = 10.dp)) {
            Text(label, color = textTertiary, style = MaterialTheme.typography.labelSmall, maxLines = 1)
            Spacer(Modifier.height(3.dp))
            // Bottom alignment plus the unit's 3.dp bottom padding places the small unit text near
            // the base of the large value instead of centering it.
            Row(verticalAlignment = Alignment.Bottom) {
                Text(
                    value,
                    color = accent,
                    style = MaterialTheme.typography.headlineMedium,
                    fontWeight = FontWeight.Bold,
                )
                // The default empty unit skips both the spacer and the unit text, so the value has
                // no trailing gap.
                if (unit.isNotEmpty()) {
                    Spacer(Modifier.width(3.dp))
                    Text(
                        unit,
                        color = textTertiary,
                        style = MaterialTheme.typography.bodySmall,
                        modifier = Modifier.padding(bottom = 3.dp),
                    )
                }
            }
        }
    }
}

/** Two-column key/value line. */
@Composable
fun KeyValueRow(label: String, value: String, modifier: Modifier = Modifier) {
    Row(
        modifier = modifier.fillMaxWidth().padding(vertical = 5.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // A fixed 104.dp label column keeps values aligned across stacked rows; labels longer than
        // that wrap within the column.
        Text(
            label,
            color = textTertiary,
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.width(104.dp),
        )
        Text(value, color = textPrimary, style = MaterialTheme.typography.bodyMedium)
    }
}

/** Small colored pill showing a WiFi band. */
@Composable
fun BandPill(band: Band, modifier: Modifier = Modifier) {
    val c = bandColor(band)
    // The pill fill is the band color at 15% alpha, and the text uses the same color fully opaque.
    Surface(modifier = modifier, shape = RoundedCornerShape(6.dp), color = c.copy(alpha = 0.15f)) {
        Text(
            band.short,
            color = c,
            style = MaterialTheme.typography.labelSmall,
            modifier = Modifier.padding(horizontal = 7.dp, vertical = 2.dp),
        )
    }
}

/** A status dot + label. */
@Composable
fun StatusPill(text: String, color: Color, modifier: Modifier = Modifier) {
    // A 99.dp corner radius is larger than half of this pill's height, so both ends are drawn
    // fully round.
    Surface(modifier = modifier, shape = RoundedCornerShape(99.dp), color = color.copy(alpha = 0.14f)) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.padding(horizontal = 9.dp, vertical = 3.dp),
        ) {
            Box(Modifier.size(5.dp).background(color, CircleShape))
            Spacer(Modifier.width(5.dp))
            Text(text, color = color, style = MaterialTheme.typography.labelSmall)
        }
    }
}

/** A colored diagnostic/insight row with a severity accent bar. */
@Composable
fun FindingCard(finding: Finding, modifier: Modifier = Modifier) {
    val c = severityColor(finding.severity)
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        color = surface1,
        border = BorderStroke(1.dp, outline.copy(alpha = 0.4f)),
    ) {
        Row(Modifier.padding(13.dp), verticalAlignment = Alignment.Top) {
            // The accent bar's height is fixed at one of two values, not measured from the text:
            // it is taller when an action line is shown. Long titles or details can therefore
            // outgrow the bar.
            Box(
                Modifier
                    .width(3.dp)
                    .height(if (finding.action != null) 58.dp else 38.dp)
                    .background(c, RoundedCornerShape(2.dp)),
            )
            Spacer(Modifier.width(11.dp))
            Column {
                Text(
                    finding.title,
                    color = textPrimary,
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold,
                )
                Spacer(Modifier.height(3.dp))
                Text(finding.detail, color = textSecondary, style = MaterialTheme.typography.bodySmall)
                if (finding.action != null) {
                    Spacer(Modifier.height(6.dp))
                    // The action line uses the severity color, which ties it visually to the
                    // accent bar.
                    Text("→ ${finding.action}", color = c, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
}

/** A custom signal-strength bar visualization from RSSI (dBm). */
@Composable
fun SignalBars(rssi: Int, modifier: Modifier = Modifier, activeColor: Color = lime) {
    // Thresholds are inclusive lower bounds checked from the top: -55 gives 4 bars, -60 gives 3,
    // -75 gives 2, -86 or weaker gives 0.
    val bars = when {
        rssi >= -55 -> 4
        rssi >= -65 -> 3
        rssi >= -75 -> 2
        rssi >= -85 -> 1
        else -> 0
    }
    Row(modifier = modifier, verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.spacedBy(3.dp)) {
        repeat(4) { i ->
            val h = (7 + i * 5).dp
            Box(
                Modifier
                    .width(5.dp)
                    .height(h)
                    .background(if (i < bars) activeColor else surface3, RoundedCornerShape(1.5.dp)),
            )
        }
    }
}

/** Centered empty-state text. */
@Composable
fun Placeholder(text: String, modifier: Modifier = Modifier) {
    Box(modifier.fillMaxWidth().padding(vertical = 24.dp), contentAlignment = Alignment.Center) {
        Text(text, color = textTertiary, style = MaterialTheme.typography.bodyMedium)
    }
}

/** A single "label — value" stat line. */
@Composable
fun StatLine(
    label: String,
    value: String,
    modifier: Modifier = Modifier,
    valueColor: Color = textPrimary,
) {
    Row(
        modifier = modifier.fillMaxWidth().padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) on the label pushes the value to the right edge. KeyValueRow instead places
        // the value right after a fixed-width label column.
        Text(label, color = textTertiary, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.weight(1f))
        Text(value, color = valueColor, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.Medium)
    }
}

/**
 * Number formatting is handled by fmt1 and fmt0, one for each Double extension; these only append
 * the unit.
 */
fun Double.ms(): String = "${this.fmt1()} ms"
fun Double.msInt(): String = "${this.fmt0()} ms"
/**
 * This Int overload has the same name as Double.ms, and Kotlin picks it by receiver type: 5.ms()
 * inserts the integer unformatted, while 5.0.ms() goes through fmt1.
 */
fun Int.ms(): String = "$this ms"
