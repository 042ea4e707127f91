/*
 * Measures round-trip time to a host on the IO dispatcher by probing once per interval until the
 * duration elapses or the coroutine is cancelled. Each tick first runs the system ping binary and
 * parses its time= value. If that gives no RTT, it falls back to a timed InetAddress.isReachable,
 * and failing both, the tick counts as a loss. Every sample gets an optional link snapshot, is
 * stored, and is passed to onSample. The outcome names the method of the last successful tick.
 */
package com.eldavo.app.net

import android.os.SystemClock
import com.eldavo.app.data.RttSample
import java.net.InetAddress
import kotlin.math.ceil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

/**
 * ICMP ping 延迟探测，逐级降级：
 *  1. 优先调用系统自带的 `ping -c 1 -W <s> <host>`，解析输出中的 time=；
 *  2. 否则退到 [InetAddress.isReachable]（标记"近似"）；
 *  3. 全部失败则丢包（success = false）。
 *
 * 最后一次成功所用的方式写入结果的 method。
 */
class IcmpLatencyProbe(
    private val host: String,
    private val intervalMs: Long = 1_000L,
    private val timeoutMs: Int = 1_500,
) {
    /**
     * A durationMs of zero or less makes the loop run until cancellation.
     */
    suspend fun run(
        durationMs: Long,
        sampler: LinkSampler? = null,
        onSample: (RttSample) -> Unit = {},
    ): ProbeOutcome = withContext(Dispatchers.IO) {
        val samples = mutableListOf<RttSample>()
        val startElapsed = SystemClock.elapsedRealtime()
        var seq = 0

        // Overwritten on each success, so the last successful method wins. If it is still empty at
        // the end, "ICMP" is used instead.
        var usedSource = ""

        while (isActive && (durationMs <= 0L || SystemClock.elapsedRealtime() - startElapsed < durationMs)) {
            val tickStart = SystemClock.elapsedRealtime()

            // 1) 尝试系统 ping 命令
            var success = false
            var rtt = -1.0
            // Only the RTT half of the pair is used here; the match flag is ignored.
            val pingRtt = pingCommand(host, timeoutMs).first
            if (pingRtt != null) {
                rtt = pingRtt; success = true; usedSource = "系统 ping"
            }

            // 2) 系统 ping 没拿到 RTT 时，退到 isReachable（近似）
            if (!success) {
                val reachable = isReachableTimed(host, timeoutMs)
                if (reachable != null) {
                    success = true; rtt = reachable; usedSource = "isReachable（近似）"
                }
            }

            val link = sampler?.snapshot()
            // A lost tick records rttMs 0.0 with ok false. timeMs is taken after probing, relative
            // to the start of the run.
            val s = RttSample(
                index = seq++,
                timeMs = SystemClock.elapsedRealtime() - startElapsed,
                rttMs = if (success) rtt else 0.0,
                ok = success,
                rssiAtSample = link?.rssi,
                bssidAtSample = link?.bssid,
                linkSpeedAtSample = link?.rxLinkSpeedMbps,
            )
            samples += s
            onSample(s)

            // The probe's own time is subtracted so ticks start about intervalMs apart. For
            // example, a 1000 ms interval with a 300 ms ping waits 700 ms. An overrun gives a
            // non-positive delay, which returns immediately.
            val tickUsed = SystemClock.elapsedRealtime() - tickStart
            delay(intervalMs - tickUsed)
        }

        // none is also true for an empty list, so zero samples report this error too.
        val err = if (samples.none { it.ok }) "ICMP 全部失败（系统可能禁止了 raw socket）" else null
        val src = usedSource.ifEmpty { "ICMP" }
        ProbeOutcome(samples = samples, error = err, method = src, resolvedAddress = host)
    }

    /**
     * 返回 (rttMs, 是否匹配到 time=)。
     *  - rttMs 非 null：本次成功拿到 time= 值；
     *  - 命令执行失败或输出中没有 time= 时返回 (null, false)。
     */
    private fun pingCommand(host: String, timeoutMs: Int): Pair<Double?, Boolean> =
        try {
            // Rounds the timeout up to whole seconds, with a minimum of 1: 1500 ms gives 2 and 200
            // ms gives 1.
            val sec = ceil(timeoutMs / 1000.0).toInt().coerceAtLeast(1)
            val process = ProcessBuilder("/system/bin/ping", "-c", "1", "-W", sec.toString(), host)
                .redirectErrorStream(true)
                .start()
            // stderr is merged into the output, and the output is read fully before waitFor so the
            // process cannot block on a full pipe.
            val out = process.inputStream.bufferedReader().use { it.readText() }
            process.waitFor()
            // For example, "time=12.3 ms" gives 12.3. Captured text that fails to parse yields
            // (null, true), which run treats as a failure.
            val m = Regex("""time=([0-9.]+)\s*ms""").find(out)
            if (m != null) Pair(m.groupValues[1].toDoubleOrNull(), true)
            else Pair(null, false)
        } catch (_: Throwable) {
            Pair(null, false)
        }

    private fun isReachableTimed(host: String, timeoutMs: Int): Double? = try {
        val addr = InetAddress.getByName(host)
        // t0 is taken after name resolution, so DNS time is excluded. Nanoseconds are converted to
        // ms, so 2,500,000 ns becomes 2.5.
        val t0 = System.nanoTime()
        if (addr.isReachable(timeoutMs)) (System.nanoTime() - t0) / 1_000_000.0 else null
    } catch (_: Throwable) {
        null
    }
}
