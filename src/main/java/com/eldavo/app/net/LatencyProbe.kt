/*
 * Sends a probe target to the probe class for its transport and returns that probe's outcome.
 * Duration, sampler and callback are passed through unchanged. A null intervalMs selects a default
 * for each transport.
 */
package com.eldavo.app.net

import com.eldavo.app.data.RttSample

/**
 * 统一的延迟探测入口。按 [ProbeTarget.transport] 路由到对应的探测器实现：
 *  - UDP_STUN → [UdpLatencyProbe]（默认间隔 200ms）
 *  - TCP      → [TcpLatencyProbe]（默认间隔 300ms）
 *  - ICMP     → [IcmpLatencyProbe]（系统 ping / isReachable，默认间隔 1s）
 */
object LatencyProbe {
    suspend fun run(
        target: ProbeTarget,
        durationMs: Long,
        intervalMs: Long? = null,
        sampler: LinkSampler? = null,
        onSample: (RttSample) -> Unit = {},
    ): ProbeOutcome = when (target.transport) {
        Transport.UDP_STUN -> UdpLatencyProbe(target.host, target.port, intervalMs ?: 200L)
            .run(durationMs, sampler, onSample)
        Transport.TCP -> TcpLatencyProbe(target.host, target.port, intervalMs ?: 300L)
            .run(durationMs, sampler, onSample)
        // target.port is not passed here; only the host and the interval reach the ICMP probe.
        Transport.ICMP -> IcmpLatencyProbe(target.host, intervalMs ?: 1_000L)
            .run(durationMs, sampler, onSample)
    }
}
