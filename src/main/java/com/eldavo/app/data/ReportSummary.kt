package com.eldavo.app.data

/** 报告历史列表的一行（index.json 中的一项）。 */
data class ReportSummary(
    val id: String,
    val createdAt: Long,
    val targetName: String,
    val score: Int,
    val grade: String,
    val medianMs: Double,
    val jitterMs: Double,
    val lossPct: Double,
    val ssid: String,
    /** Band.short，未知时为空 */
    val band: String,
)
