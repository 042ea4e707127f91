package com.eldavo.app.net

/**
 * 单个 STUN 服务器的一次探测结果。
 *
 * @param server     服务器主机名（如 stun.l.google.com）
 * @param mappedIp   服务器看到的本端（公网）IP
 * @param mappedPort 服务器看到的本端（公网）端口
 * @param rttMs      本次探测 RTT（毫秒）
 * @param ok         探测是否成功解析到映射
 * @param note       备注（失败原因等）
 */
data class NatMapping(
    val server: String,
    val mappedIp: String,
    val mappedPort: Int,
    val rttMs: Double,
    val ok: Boolean,
    val note: String = "",
) {
    /** 形如 "203.0.113.4:54321" 或 IPv6 "[::1]:54321"；IP 为空时为 "—"。 */
    val mappedLabel: String
        get() = when {
            mappedIp.isEmpty() -> "—"
            // A colon marks IPv6, and the brackets keep its colons apart from the port, e.g.
            // [2001:db8::1]:3478.
            mappedIp.contains(":") -> "[$mappedIp]:$mappedPort"
            else -> "$mappedIp:$mappedPort"
        }
}
