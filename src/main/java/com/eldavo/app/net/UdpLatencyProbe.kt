/*
 * Measures UDP round-trip time to a host by sending STUN Binding requests, one per interval, over
 * a single socket. The host is resolved first and the socket opened, then two warm-up requests are
 * sent. After that each timed request becomes one RttSample, optionally tagged with a link
 * snapshot, and is passed to the callback as it arrives. awaitReply skips packets whose
 * transaction ID does not match, so a late reply to an earlier request is never counted.
 */
package com.eldavo.app.net

import android.os.SystemClock
import com.eldavo.app.data.RttSample
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketTimeoutException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

/**
 * 通过 UDP 以 STUN Binding 请求探测 [host]:[port] 的往返时延。
 */
class UdpLatencyProbe(
    private val host: String,
    private val port: Int,
    private val intervalMs: Long = 200,
    private val timeoutMs: Int = 1200,
) {
    /** 在 [durationMs] ms 内采样（<= 0 时一直采样到协程被取消）。复用同一个套接字，
     * 计时用 [System.nanoTime]，RTT 由发送之前与收包之后两个时刻算出。*/
    suspend fun run(
        durationMs: Long,
        sampler: LinkSampler? = null,
        onSample: (RttSample) -> Unit = {},
    ): ProbeOutcome = withContext(Dispatchers.IO) {
        // If resolution fails, the probe returns an error right away without opening a socket.
        val address = try {
            InetAddress.getByName(host)
        } catch (e: Exception) {
            return@withContext ProbeOutcome(error = "无法解析 $host：${e.message ?: "DNS 失败"}")
        }
        val socket = try {
            DatagramSocket()
        } catch (e: Exception) {
            return@withContext ProbeOutcome(error = "无法创建 UDP 套接字：${e.message}")
        }

        val samples = ArrayList<RttSample>()
        var seq = 0
        // One buffer serves every receive, and Stun.parse reads only the received length from it.
        val buf = ByteArray(1500)
        var probeError: Exception? = null
        try {
            // 预热：先发两次请求，结果不计入采样。
            repeat(2) {
                val txId = Stun.newTransactionId()
                val req = Stun.buildBindingRequest(txId)
                try {
                    socket.send(DatagramPacket(req, req.size, address, port))
                    awaitReply(socket, buf, txId, 1000)
                } catch (_: Throwable) {
                    // 预热失败忽略。
                }
            }

            // The clock starts after warm-up, so the duration and each sample's offset leave out
            // warm-up time.
            val start = SystemClock.elapsedRealtime()
            while (coroutineContext.isActive) {
                val elapsed = SystemClock.elapsedRealtime() - start
                if (durationMs > 0 && elapsed >= durationMs) break

                val loopStart = SystemClock.elapsedRealtime()
                val txId = Stun.newTransactionId()
                val req = Stun.buildBindingRequest(txId)

                // RTT 单位为 ms；超时或 IO 错误记为 -1。
                val rttMs: Double = try {
                    val sendNanos = System.nanoTime()
                    socket.send(DatagramPacket(req, req.size, address, port))
                    val recvNanos = awaitReply(socket, buf, txId, timeoutMs)
                    // For example, a send at 5,000,000 ns and a receive at 17,500,000 ns give an
                    // RTT of 12.5 ms.
                    if (recvNanos > 0) (recvNanos - sendNanos) / 1_000_000.0 else -1.0
                } catch (_: IOException) { -1.0 }

                val link = sampler?.snapshot()
                // A failed probe is stored with an RTT of 0.0 and ok=false, so averages must
                // filter on ok.
                val sample = RttSample(seq++, SystemClock.elapsedRealtime() - start,
                    if (rttMs >= 0) rttMs else 0.0, rttMs >= 0,
                    link?.rssi, link?.bssid, link?.rxLinkSpeedMbps)
                samples.add(sample); onSample(sample)

                // This keeps a steady cadence: with a 200 ms interval, a 150 ms round adds a 50 ms
                // pause, while a 1200 ms timeout adds none.
                val pad = intervalMs - (SystemClock.elapsedRealtime() - loopStart)
                if (pad > 0) delay(pad)
            }
        } catch (e: Exception) { probeError = e
        } finally { runCatching { socket.close() } }

        // An exception after some samples still returns those samples, without the exception's message.
        if (probeError != null && samples.isEmpty()) {
            return@withContext ProbeOutcome(
                error = "UDP 探测失败：" + (probeError.message ?: probeError.javaClass.simpleName),
                resolvedAddress = address.hostAddress ?: "")
        }
        ProbeOutcome(
            samples = samples,
            error = if (samples.none { it.ok }) "没有收到任何 UDP 响应（目标可能屏蔽了 STUN 或 UDP）" else null,
            method = "STUN/UDP",
            resolvedAddress = address.hostAddress ?: "",
        )
    }

    /** 从 [socket] 读取 STUN 响应，直到收到 [txId]（或超时），返回收到那一刻的 System.nanoTime，否则 -1。
     * 调用者再减去发送之前的 nanoTime，便得到 RTT。 */
    private fun awaitReply(socket: DatagramSocket, buffer: ByteArray, txId: ByteArray, timeoutMs: Int): Long {
        // A single deadline covers the whole wait, so unrelated packets do not extend it.
        val deadline = System.nanoTime() + timeoutMs * 1_000_000L
        val responsePacket = DatagramPacket(buffer, buffer.size)
        while (true) {
            val remaining = deadline - System.nanoTime()
            if (remaining <= 0) return -1L
            // The timeout is set to at least 1 ms, because a timeout of 0 would block forever; 0.4
            // ms left gives 0, which becomes 1.
            socket.soTimeout = (remaining / 1_000_000L).toInt().coerceAtLeast(1)
            try { socket.receive(responsePacket) } catch (_: SocketTimeoutException) { return -1L }
            val receiveNanos = System.nanoTime()     // capture the moment the UDP data landed
            val parsed = Stun.parse(responsePacket.data, responsePacket.length)
            // Unparseable or non-matching packets loop back to wait for the rest of the time.
            if (parsed != null && parsed.transactionId.contentEquals(txId)) return receiveNanos
        }
    }
}
