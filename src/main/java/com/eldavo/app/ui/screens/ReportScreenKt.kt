package com.eldavo.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.eldavo.app.ui.components.Placeholder
import com.eldavo.app.ui.theme.lime
import com.eldavo.app.ui.theme.textPrimary
import com.eldavo.app.ui.theme.textTertiary
import com.eldavo.app.ui.theme.warn

// Shown when no report has been produced yet
@Composable
internal fun EmptyReportPlaceholder() {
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
    Text("修改测速地址", color = lime, style = MaterialTheme.typography.labelMedium)
}

@Composable
internal fun RowScope.ClearCustomTargetButtonContent() {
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
