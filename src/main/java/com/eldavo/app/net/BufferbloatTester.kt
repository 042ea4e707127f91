/*
 * Measures how much round-trip latency rises when the downlink is busy. run first probes idle UDP
 * RTT for six seconds and returns early with only idle stats if nothing came back. Otherwise it
 * starts an HTTP download on the IO dispatcher, waits 1.2 s for ramp-up, then probes for eight
 * seconds while that download runs. The rise in median RTT picks a letter grade, which in turn
 * selects the Quality and verdict text.
 */
package com.eldavo.app.net

import com.eldavo.app.data.Quality
import com.eldavo.app.data.RttStats
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay

/**
 * Bufferbloat test:
 *  1. measure idle RTT via UDP
 *  2. saturate the downlink with an HTTP download
 *  3. measure RTT again while saturated
 *  4. grade by how much RTT climbed
 */
class BufferbloatTester(
    private val target: ProbeTarget,
    private val downloadUrl: String = ProbeTargets.DEFAULT_DOWNLOAD_URL,
) {
    suspend fun run(sampler: LinkSampler? = null, onPhase: (String) -> Unit = {}): BufferbloatResult = coroutineScope {
        onPhase("测量空闲延迟基线…")
        val idleProbe = UdpLatencyProbe(target.host, target.port, intervalMs = 200)
        val idle = idleProbe.run(durationMs = 6000, sampler = sampler)
        val idleStats = RttStats.from(idle.samples)
        // With no idle replies there is no baseline median to subtract from, so the loaded phase
        // is skipped entirely.
        if (idleStats.received == 0) {
            return@coroutineScope BufferbloatResult(
                idle = idleStats,
                verdict = "无法测到基线延迟，请检查 UDP 是否可用",
                error = idle.error ?: "空闲延迟测量失败",
            )
        }

        onPhase("满载下载中，观察延迟膨胀…")
        val loadedDefer = async(Dispatchers.IO) {
            ThroughputTester().download(downloadUrl, 13000, 3)
        }
        // give download a moment to ramp up, then probe under load
        delay(1200)
        val loadProbe = UdpLatencyProbe(target.host, target.port, intervalMs = 200)
        val loaded = loadProbe.run(durationMs = 8000, sampler = sampler)
        val loadedStats = RttStats.from(loaded.samples)
        // A failed download yields a default ThroughputResult instead of failing the test, so the
        // RTT grade still stands.
        val tp = try { loadedDefer.await() } catch (_: Throwable) { ThroughputResult() }

        // Clamped at zero so a lower loaded median grades A. For example, idle 20 ms and loaded 62
        // ms gives 42, which is grade C.
        val increase = (loadedStats.medianMs - idleStats.medianMs).coerceAtLeast(0.0)
        // Each bound is exclusive, so an increase of exactly 15 ms is B.
        val grade = when {
            increase < 15 -> "A"
            increase < 35 -> "B"
            increase < 70 -> "C"
            increase < 150 -> "D"
            else -> "F"
        }
        val quality = when (grade) {
            "A" -> Quality.GREAT
            "B" -> Quality.GOOD
            "C" -> Quality.FAIR
            "D" -> Quality.POOR
            else -> Quality.BAD
        }
        val verdict = when (grade) {
            "A" -> "延迟几乎不受下载影响，路由器队列控制良好，适合联机。"
            "B" -> "满载时延迟略有上升，正常范围，比赛中若有下载任务会有轻微影响。"
            "C" -> "满载时延迟明显上升，家里有人看视频/下载时会感到操作变钝。"
            "D" -> "严重的 Bufferbloat：一旦有带宽占用，延迟会翻几倍。建议开启路由器 SQM/QoS。"
            else -> "极端 Bufferbloat：满载时网络几乎不可用于联机。必须处理路由器队列或带宽争用。"
        }

        // error carries only the loaded probe's error, since an idle phase with no replies has
        // already returned above.
        BufferbloatResult(
            idle = idleStats,
            loaded = loadedStats,
            idleSamples = idle.samples,
            loadedSamples = loaded.samples,
            increaseMs = increase,
            grade = grade,
            quality = quality,
            verdict = verdict,
            downloadMbps = tp.mbps,
            error = loaded.error,
        )
    }
}
