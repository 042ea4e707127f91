/*
 * Repeatedly times TCP connects to one host and port at a steady pace, for a set duration or until
 * cancelled. run resolves the host once. Each tick it opens a fresh socket through socketUse,
 * times connect, and records an RttSample tagged with an optional LinkSampler snapshot. It streams
 * each sample to onSample and returns the full list in a ProbeOutcome.
 */
package com.eldavo.app.net

import android.os.SystemClock
import com.eldavo.app.data.RttSample
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

/**
 * TCP 连接时延探测：测量 connect() 的耗时。
 *
 * 连接成功后立即关闭，不发送数据。
 */
class TcpLatencyProbe(
    private val host: String,
    private val port: Int,
    private val intervalMs: Long = 300L,
    private val timeoutMs: Int = 1500,
) {
    /**
     * Runs on Dispatchers.IO because the DNS lookup and connect block; a failed lookup returns at
     * once with only an error.
     */
    suspend fun run(
        durationMs: Long,
        sampler: LinkSampler? = null,
        onSample: (RttSample) -> Unit = {},
    ): ProbeOutcome = withContext(Dispatchers.IO) {
        val addr = try {
            InetAddress.getByName(host)
        } catch (e: Exception) {
            return@withContext ProbeOutcome(
                error = "无法解析 $host：${e.message ?: "DNS 失败"}",
            )
        }

        val samples = mutableListOf<RttSample>()
        var index = 0
        // Sample times are offsets from this monotonic start, so wall-clock changes don't shift
        // them.
        val startedAt = SystemClock.elapsedRealtime()

        // durationMs <= 0 表示不限时长，直到协程取消
        while (isActive && (durationMs <= 0L || (SystemClock.elapsedRealtime() - startedAt) < durationMs)) {
            val tickStart = SystemClock.elapsedRealtime()

            // A new socket per tick makes every sample a full handshake, and socketUse closes it
            // even when connect throws.
            val rtt = socketUse {
                val t0 = System.nanoTime()
                try {
                    // Any exception, including a timeout after timeoutMs, gives -1, recorded as
                    // ok=false with rttMs 0. Inside this Socket lambda a bare `port` is the socket's own
                    // (0 while unconnected), so the target port is named through the probe.
                    connect(InetSocketAddress(addr, this@TcpLatencyProbe.port), timeoutMs)
                    (System.nanoTime() - t0) / 1_000_000.0
                } catch (e: Exception) {
                    -1.0
                }
            }

            // Link info is read after connect returns, so it reflects the state at the end of each
            // attempt.
            val info = sampler?.snapshot()
            val sample = RttSample(
                index = index++,
                timeMs = SystemClock.elapsedRealtime() - startedAt,
                rttMs = if (rtt >= 0) rtt else 0.0,
                ok = rtt >= 0,
                rssiAtSample = info?.rssi,
                bssidAtSample = info?.bssid,
                linkSpeedAtSample = info?.rxLinkSpeedMbps,
            )

            samples += sample
            onSample(sample)

            // Connect time counts toward the interval: at 300 ms, a 120 ms tick sleeps 180 ms,
            // while a 1500 ms timeout tick doesn't sleep.
            val spent = SystemClock.elapsedRealtime() - tickStart
            val sleep = intervalMs - spent
            if (sleep > 0) delay(sleep)
        }

        // The error is set when no sample succeeded, including when the loop ran zero times.
        ProbeOutcome(
            samples = samples,
            error = if (samples.none { it.ok }) "TCP 连接全部失败" else null,
            method = "TCP connect",
            resolvedAddress = addr.hostAddress ?: "",
        )
    }

    private inline fun <R> socketUse(block: Socket.() -> R): R {
        // 用完立即关闭，关闭时的异常忽略。
        val s = Socket()
        return try {
            s.block()
        } finally {
            // Close failures are swallowed, so they never replace the block's result or exception.
            try { s.close() } catch (_: Throwable) {}
        }
    }
}
