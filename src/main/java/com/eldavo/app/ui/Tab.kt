/*
 * Defines the fixed set of tabs, each pairing a display label with a Material icon; declaration
 * order sets each tab's ordinal and the order in which the entries are listed.
 */
package com.eldavo.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Assessment
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material.icons.filled.SportsEsports
import androidx.compose.material.icons.filled.Wifi
import androidx.compose.ui.graphics.vector.ImageVector

enum class Tab(
    val label: String,
    val icon: ImageVector,
) {
    OVERVIEW("概览", Icons.Default.Home),
    WIFI("Wi-Fi", Icons.Default.Wifi),
    LATENCY("延迟", Icons.Default.Speed),
    MULTI("联机", Icons.Default.SportsEsports),
    REPORT("报告", Icons.Default.Assessment),
}
