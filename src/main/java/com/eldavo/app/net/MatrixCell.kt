package com.eldavo.app.net

/** 按省份 + 运营商聚合的一格：[nodeCount] 个节点及其最佳 RTT。 */
data class MatrixCell(
    val province: String,
    val isp: String,
    val nodeCount: Int,
    val bestRttMs: Double,
    val selected: Boolean = false,
)
