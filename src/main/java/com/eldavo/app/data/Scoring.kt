/*
 * Turns RTT statistics and optional Wi-Fi link info into a ScoreCard. Latency, jitter and loss are
 * each mapped to 0–100 through piecewise-linear curves via interp, and the link score blends RSSI,
 * SNR, band and congestion. overall weights these four scores, then clamps the total with caps
 * driven by median latency and loss. It truncates the result to an int and derives the grade,
 * quality (through qualityOf), headline and metrics text. The object holds no state.
 */
package com.eldavo.app.data

/**
 * 评分引擎：把 RTT / 抖动 / 丢包 / 链路采样归一化到 0-100。
 * 采用“逐项打分 + 加权 + 木桶上限”：任何一个维度差就拉不动总分，
 * 但也不允许一项很差被其它项拉得太高（如断网仍显示及格）。
 */
object Scoring {

    /** 通用折线插值：给定 x ∈ [pts[i].x, pts[i+1].x] 线性映射到 y */
    private fun interp(x: Double, pts: List<Pair<Double, Double>>): Double {
        // pts must be non-empty and sorted by ascending x, because first() throws on an empty
        // list. Inputs outside the range clamp to the end y values.
        if (x <= pts.first().first) return pts.first().second
        if (x >= pts.last().first) return pts.last().second
        for (i in 0 until pts.size - 1) {
            val (x0, y0) = pts[i]
            val (x1, y1) = pts[i + 1]
            if (x in x0..x1) {
                // A zero-width segment would divide by zero, so t falls back to 0. For example,
                // latency 40ms sits between (30,95) and (50,85), giving t=0.5 and a score of 90.
                val t = if (x1 == x0) 0.0 else (x - x0) / (x1 - x0)
                return y0 + (y1 - y0) * t
            }
        }
        // Reached for NaN, since every comparison with NaN is false, so NaN yields the last y.
        return pts.last().second
    }

    /** 延迟：<=10ms 满分；>=300ms 给低分 */
    fun latencyScore(s: RttStats): Double = interp(
        s.medianMs,
        listOf(10.0 to 100.0, 30.0 to 95.0, 50.0 to 85.0, 80.0 to 68.0,
            120.0 to 45.0, 180.0 to 22.0, 300.0 to 8.0)
    )

    /** 抖动：关注稳定性，而非绝对延迟 */
    fun jitterScore(s: RttStats): Double = interp(
        s.jitterMs,
        listOf(1.0 to 100.0, 5.0 to 92.0, 10.0 to 80.0, 20.0 to 62.0,
            40.0 to 38.0, 80.0 to 12.0)
    )

    /** 丢包（0-100 分，非百分比） */
    fun lossScore(s: RttStats): Double = interp(
        s.lossPct,
        listOf(0.0 to 100.0, 0.3 to 95.0, 1.0 to 82.0, 3.0 to 55.0,
            6.0 to 28.0, 12.0 to 6.0)
    )

    /** 链路：按 RSSI/SNR/频段/拥塞加权 */
    fun linkScore(link: WifiLinkInfo?, congestion: Int): Double {
        // A null or disconnected link scores 0, which still takes its 0.20 share in overall.
        if (link == null || !link.connected) return 0.0
        val rssiS = interp(
            link.rssi.toDouble(),
            listOf(-90.0 to 0.0, -80.0 to 25.0, -72.0 to 48.0,
                -65.0 to 70.0, -58.0 to 88.0, -50.0 to 100.0)
        )
        // With no SNR, snrS reuses rssiS, so RSSI effectively carries 0.65 of the link weight.
        val snrS = link.snrDb?.let {
            interp(
                it.toDouble(),
                listOf(5.0 to 0.0, 15.0 to 40.0, 25.0 to 70.0, 35.0 to 90.0, 45.0 to 100.0)
            )
        } ?: rssiS // 无 SNR 回退到 RSSI
        val bandS = when (link.band) {
            Band.BAND_6G -> 100.0
            Band.BAND_5G -> 92.0
            Band.BAND_2G -> 55.0
            Band.UNKNOWN -> 50.0
        }
        // Congestion is clamped to 0–100 and inverted, so 30 gives 70.
        val congS = 100.0 - congestion.coerceIn(0, 100)
        // The weights sum to 1.0, keeping the result within 0–100.
        return rssiS * 0.40 + snrS * 0.25 + bandS * 0.15 + congS * 0.20
    }

    fun overall(
        stats: RttStats,
        link: WifiLinkInfo?,
        congestion: Int,
        targetLabel: String
    ): ScoreCard {
        val lat = latencyScore(stats)
        val jit = jitterScore(stats)
        val loss = lossScore(stats)
        val lnk = linkScore(link, congestion)
        // 权重：延迟 0.35 / 抖动 0.20 / 丢包 0.25 / 链路 0.20
        val raw = lat * 0.35 + jit * 0.20 + loss * 0.25 + lnk * 0.20
        // —— 木桶上限（单项严重差时整体封顶）——
        var cap = 100.0
        // Only the first true branch applies, so total loss sets cap 0 regardless of latency. The
        // loss block below can only lower the cap further.
        when {
            stats.sent > 0 && stats.received == 0 -> cap = 0.0 // 完全不通
            stats.medianMs >= 200 -> cap = minOf(cap, 34.0)
            stats.medianMs >= 130 -> cap = minOf(cap, 49.0)
            stats.medianMs >= 85 -> cap = minOf(cap, 64.0)
            stats.medianMs >= 55 -> cap = minOf(cap, 77.0)
        }
        when {
            // For example, median 90ms caps at 64 and loss 4% caps at 49, so the cap is 49.
            stats.lossPct >= 6 -> cap = minOf(cap, 34.0)
            stats.lossPct >= 3 -> cap = minOf(cap, 49.0)
            stats.lossPct >= 1 -> cap = minOf(cap, 64.0)
            stats.lossPct >= 0.3 -> cap = minOf(cap, 77.0)
        }
        // toInt truncates, so 77.9 becomes 77.
        val final = minOf(raw, cap).coerceIn(0.0, 100.0).toInt()
        val q = qualityOf(final)
        // Grade thresholds differ from qualityOf's, so 80 is grade A but Quality.GOOD.
        val grade = when {
            final >= 90 -> "S"
            final >= 78 -> "A"
            final >= 65 -> "B"
            final >= 50 -> "C"
            else -> "D"
        }
        val summary = when (q) {
            Quality.GREAT -> "比赛级网络"
            Quality.GOOD -> "流畅可踢"
            Quality.FAIR -> "偶尔会感到延迟"
            Quality.POOR -> "明显卡顿，影响操作"
            Quality.BAD -> "不建议联机"
        }
        // 给出贴近“足球”的一句人话结论
        val punch = when {
            // Branch order sets priority: heavy loss (≥3%) outranks very high latency, and latency
            // above 85ms outranks light loss.
            stats.sent > 0 && stats.received == 0 -> "网络完全不通"
            stats.lossPct >= 3 -> "丢包严重，操作会失灵"
            stats.medianMs >= 200 -> "延迟过高，几乎无法对战"
            stats.lossPct >= 1 -> "丢包明显，传球会顿一下"
            stats.medianMs >= 130 -> "延迟很高，操作严重滞后"
            stats.medianMs >= 85 -> "延迟明显，操作会滞后"
            stats.lossPct >= 0.3 -> "偶发丢包，关键传球会延迟"
            stats.medianMs >= 55 -> "延迟能感觉到，基本可踢"
            else -> summary
        }
        val metrics = buildList {
            add("中位延迟 ${stats.medianMs.fmt0()}ms")
            add("抖动 ${stats.jitterMs.fmt1()}ms")
            // The loss figure is shown only when probes were sent.
            if (stats.sent > 0) add("丢包 ${stats.lossPct.fmt1()}%")
            if (link != null && link.connected) add("信号 ${link.rssi}dBm")
        }.joinToString(" · ")
        return ScoreCard(final, grade, q, punch, metrics)
    }

    fun qualityOf(score: Int): Quality = when {
        score >= 85 -> Quality.GREAT
        score >= 70 -> Quality.GOOD
        score >= 55 -> Quality.FAIR
        score >= 35 -> Quality.POOR
        else -> Quality.BAD
    }

    /** 延迟点位的直观描述 */
    fun latencyLabel(ms: Double): String = when {
        // Zero or negative values show a dash. The other boundaries match the latency caps in
        // overall.
        ms <= 0 -> "—"
        ms < 30 -> "几乎无感"
        ms < 55 -> "可接受"
        ms < 85 -> "能感觉到"
        ms < 130 -> "明显延迟"
        else -> "严重延迟"
    }
}
