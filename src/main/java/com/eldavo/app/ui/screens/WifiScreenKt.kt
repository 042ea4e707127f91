package com.eldavo.app.ui.screens

import androidx.compose.runtime.Composable

import com.eldavo.app.ui.components.Placeholder

// Shown when the device is not connected to Wi-Fi
@Composable
internal fun WifiDisconnectedPlaceholder() {
    // Link details cannot be read without Wi-Fi, so this text shows instead.
    Placeholder("未连接 Wi-Fi，无法读取链路信息")
}
