/*
 * Defines the app's fixed colour palette as top-level constants, used both by the theme and by
 * screens that set colours directly.
 */
package com.eldavo.app.ui.theme

import androidx.compose.ui.graphics.Color

// 球场夜色：深绿黑底 + 荧光绿强调
val pitchBlack = Color(0xFF070B09)
val pitchDark = Color(0xFF0D1411)
val surface1 = Color(0xFF151E1A)
val surface2 = Color(0xFF1D2823)
val surface3 = Color(0xFF2A3731)
val outline = Color(0xFF3D4C45)

val textPrimary = Color(0xFFF0F5F2)
val textSecondary = Color(0xFFC3CEC8)
val textTertiary = Color(0xFF8B9A92)

val lime = Color(0xFFC8F53B)
val mint = Color(0xFF3DDC97)
val warn = Color(0xFFFFB020)
val danger = Color(0xFFFF5A5F)

// 体验等级配色，从好到差
val qualityGreat = Color(0xFF2EE6A0)
val qualityGood = Color(0xFFA6E34B)
val qualityFair = Color(0xFFFFD23F)
val qualityPoor = Color(0xFFFF9543)
/**
 * qualityBad holds the same value as danger.
 */
val qualityBad = Color(0xFFFF5A5F)
