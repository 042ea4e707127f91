/*
 * Draws a province-by-ISP grid of round-trip times from a flat list of MatrixCell values.
 * MatrixGrid takes its column order from matrixIsps and its row groups from matrixProvinces.
 * Within each row it indexes that province's cells by isp, so each cell lands under its header
 * column, and it fills any gap with a faint dot. MatrixCellView draws one cell, colouring it lime
 * when selected, and makes it clickable only when the grid is enabled and a callback is given. No
 * state is kept between calls; everything comes from the cells list.
 */
package com.eldavo.app.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.eldavo.app.data.fmt0
import com.eldavo.app.data.fmt1
import com.eldavo.app.net.MatrixCell
import com.eldavo.app.net.matrixIsps
import com.eldavo.app.net.matrixProvinces
import com.eldavo.app.ui.theme.lime
import com.eldavo.app.ui.theme.pitchBlack
import com.eldavo.app.ui.theme.surface2
import com.eldavo.app.ui.theme.textPrimary
import com.eldavo.app.ui.theme.textSecondary
import com.eldavo.app.ui.theme.textTertiary

/**
 * 省份 × 运营商 RTT 热力网格。
 * 单元格展示最低 RTT 与节点数。
 */
@Composable
fun MatrixGrid(
    cells: List<MatrixCell>,
    modifier: Modifier = Modifier,
    enabled: Boolean = false,
    onSelect: ((MatrixCell) -> Unit)? = null,
) {
    // An empty list draws nothing at all, not even the header row.
    if (cells.isEmpty()) return
    val isps = matrixIsps(cells)
    val provinces = matrixProvinces(cells)

    Column(modifier.fillMaxWidth()) {
        // Header row
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                "省 / 运营商",
                style = MaterialTheme.typography.labelSmall,
                color = textTertiary,
                modifier = Modifier.width(64.dp),
            )
            // Header labels and the cell boxes below both use weight(1f) over the same isps list,
            // which keeps each column aligned with its header.
            isps.forEach { isp ->
                Text(
                    isp,
                    style = MaterialTheme.typography.labelSmall,
                    color = textTertiary,
                    modifier = Modifier.weight(1f),
                    textAlign = TextAlign.Center,
                )
            }
        }
        Spacer(Modifier.height(4.dp))

        // associateBy keeps the last cell when a province has two cells with the same isp, so the
        // earlier one is not drawn, although its nodeCount still goes into the row total.
        provinces.forEach { (province, provinceCells) ->
            val row = provinceCells.associateBy { it.isp }
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.padding(vertical = 2.dp),
            ) {
                Column(Modifier.width(64.dp)) {
                    Text(province, style = MaterialTheme.typography.labelMedium, color = textPrimary)
                    // The total adds nodeCount over all of the province's cells; for example,
                    // cells with 3 and 2 nodes show "5 台".
                    Text(
                        "${provinceCells.sumOf { it.nodeCount }} 台",
                        style = MaterialTheme.typography.labelSmall,
                        color = textTertiary,
                    )
                }
                isps.forEach { isp ->
                    val cell = row[isp]
                    Box(
                        modifier = Modifier.weight(1f).padding(2.dp),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        // A province with no cell for this isp gets a dim dot, so the later
                        // columns keep their place.
                        if (cell == null) {
                            Text(
                                "·",
                                style = MaterialTheme.typography.labelMedium,
                                color = textTertiary.copy(alpha = 0.25f),
                                textAlign = TextAlign.Center,
                                modifier = Modifier.fillMaxWidth(),
                            )
                        } else {
                            // Cells are clickable only when enabled is true and onSelect is
                            // non-null; since enabled defaults to false, the grid is read-only
                            // unless the caller opts in.
                            MatrixCellView(
                                cell = cell,
                                selectable = enabled && onSelect != null,
                                onSelect = onSelect,
                            )
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun MatrixCellView(
    cell: MatrixCell,
    selectable: Boolean,
    onSelect: ((MatrixCell) -> Unit)?,
) {
    // A selected cell swaps to a lime container with black content; other cells use surface2 with
    // secondary text.
    val container = if (cell.selected) lime else surface2
    val content = if (cell.selected) pitchBlack else textSecondary
    val cellContent: @Composable () -> Unit = {
        Column(
            Modifier.fillMaxWidth().padding(vertical = 5.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // A positive RTT under 10 ms goes through fmt1 and anything larger through fmt0, so
            // 7.4 uses fmt1 and 42.8 uses fmt0; zero or a negative RTT shows a dash.
            Text(
                if (cell.bestRttMs > 0.0) {
                    if (cell.bestRttMs < 10.0) cell.bestRttMs.fmt1() else cell.bestRttMs.fmt0()
                } else {
                    "—"
                },
                style = MaterialTheme.typography.labelMedium,
            )
            // A node count above one shows as, for example, ×3; counts of one or less show a
            // single space.
            Text(
                if (cell.nodeCount > 1) "×${cell.nodeCount}" else " ",
                style = MaterialTheme.typography.labelSmall,
                color = if (cell.selected) pitchBlack.copy(alpha = 0.6f) else textTertiary,
            )
        }
    }
    // onSelect is checked again here so it can be called inside the lambda; remember, keyed on
    // onSelect and cell, keeps the same click handler until either of them changes.
    if (selectable && onSelect != null) {
        Surface(
            onClick = remember(onSelect, cell) { { onSelect(cell) } },
            shape = RoundedCornerShape(8.dp),
            color = container,
            contentColor = content,
            content = cellContent,
        )
    } else {
        // This Surface has no onClick, so the cell is not clickable.
        Surface(
            shape = RoundedCornerShape(8.dp),
            color = container,
            contentColor = content,
            content = cellContent,
        )
    }
}
