/*
 * Turns one TestReport into a single HTML string: a fixed stylesheet, then a header table, the
 * score, latency statistics, the findings, and a section for each optional check. Wi-Fi, NAT,
 * bufferbloat and throughput appear only when their field is non-null, while DNS and the server
 * matrix appear only when their lists are non-empty. Key/value sections go through the table
 * helper, which escapes every cell, so callers hand it raw report text.
 */
package com.eldavo.app.data

/**
 * 把一份报告渲染成独立的 HTML 页面（内联 CSS，无脚本，不引用任何外部资源），用于分享。
 */
object ReportExporter {

    fun html(report: TestReport): String = buildString {
        val r = report
        val s = r.stats
        append("<!DOCTYPE html>\n<html lang=\"zh-CN\"><head><meta charset=\"utf-8\">")
        append("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">")
        // The creation label is escaped because it is placed inside the title element.
        append("<title>EldaVo 网络体检报告 ${esc(r.createdAtLabel)}</title><style>")
        append("body{font-family:sans-serif;background:#0f1512;color:#f1f5f2;margin:0;padding:16px;max-width:760px}")
        append("h1{font-size:22px}h2{font-size:17px;margin-top:24px;color:#c6f432}")
        append("table{border-collapse:collapse;width:100%}td,th{padding:4px 8px;border-bottom:1px solid #2a352f;text-align:left}")
        append(".muted{color:#8a968f}.grade{font-size:40px;font-weight:bold}")
        append(".BAD{border-left:4px solid #ff5a5f}.WARN{border-left:4px solid #ffb020}")
        append(".INFO{border-left:4px solid #8a968f}.GOOD{border-left:4px solid #3ddc97}")
        append(".finding{background:#161e1a;padding:8px 12px;margin:8px 0}")
        append("</style></head><body>\n")

        append("<h1>EldaVo 网络体检报告</h1>")
        table(
            "目标" to "${r.targetName}（${r.targetEndpoint}）",
            "时间" to r.createdAtLabel,
            "传输方式" to r.transport,
            "时长" to "${r.durationMs / 1000} 秒",
        )

        // The score strings are written outside table(), so each one is escaped here; the numeric
        // score needs no escaping.
        append("<h2>评分</h2><p><span class=\"grade\">${esc(r.score.grade)}</span> ")
        append("${r.score.score} / 100 · ${esc(r.score.headline)}</p><p class=\"muted\">${esc(r.score.detail)}</p>")

        append("<h2>延迟统计</h2>")
        table(
            "发送 / 收到" to "${s.sent} / ${s.received}",
            "丢包" to "${s.lossPct.fmt1()}%",
            "最小 / 平均 / 中位" to "${s.minMs.fmt1()} / ${s.avgMs.fmt1()} / ${s.medianMs.fmt1()} ms",
            "P95 / P99 / 最大" to "${s.p95Ms.fmt1()} / ${s.p99Ms.fmt1()} / ${s.maxMs.fmt1()} ms",
            "抖动" to "${s.jitterMs.fmt1()} ms（平均差 ${s.jitterMadMs.fmt1()} ms）",
            "尖峰" to "${s.spikeCount} 次（阈值 ${s.spikeThresholdMs.fmt0()} ms）",
            "最长连续丢包" to "${s.longestLossStreak}",
            "最差 10 秒窗口丢包" to "${s.worstLossyWindowPct.fmt0()}%",
        )

        append("<h2>诊断与建议</h2>")
        // The severity's name doubles as a CSS class, so BAD, WARN, INFO and GOOD pick the
        // coloured left borders from the stylesheet; any other name gets no border.
        r.findings.forEach { f ->
            append("<div class=\"finding ${f.severity.name}\"><b>${esc(f.title)}</b><br>${esc(f.detail)}")
            f.action?.let { append("<br>→ ${esc(it)}") }
            append("</div>")
        }

        r.wifi?.let { w ->
            append("<h2>Wi-Fi 链路</h2>")
            // A disconnected link shows one line instead of the table. An empty SSID reads as a
            // hidden network, and a null SNR prints as 0.
            if (!w.connected) append("<p>未连接 Wi-Fi</p>") else table(
                "SSID / BSSID" to "${w.ssid.ifEmpty { "隐藏网络" }} / ${w.bssid}",
                "频段 / 信道" to "${w.band.label} · 信道 ${w.channel} · ${w.widthLabel}",
                "标准 / 安全" to "${w.wifiStandard} / ${w.security}",
                "信号" to "${w.rssi} dBm · 信噪比 ${w.snrDb ?: 0} dB",
                "协商速率" to "↓${w.rxLinkSpeedMbps} / ↑${w.linkSpeedMbps} Mbps",
                "IPv4 / 网关" to "${w.ipv4} / ${w.gateway}",
                "DNS" to w.dns.joinToString(", "),
                "同频干扰" to "${r.congestion} / 100",
            )
        }

        r.nat?.let { n ->
            append("<h2>NAT 类型</h2>")
            // The fixed rows come first, then one row per STUN server: its mapped label when that
            // probe succeeded, otherwise its note.
            table(
                "类型" to n.behavior.label,
                "结论" to n.verdict,
                "公网映射" to if (n.publicIp.isEmpty()) "—" else "${n.publicIp}:${n.mappedPort}",
                *n.mappings.map { it.server to if (it.ok) it.mappedLabel else it.note }.toTypedArray(),
            )
            if (n.advice.isNotEmpty()) append("<p class=\"muted\">${esc(n.advice)}</p>")
        }

        r.bufferbloat?.let { b ->
            append("<h2>Bufferbloat</h2>")
            // An error message, when present, replaces the verdict in the last row.
            table(
                "等级" to b.grade,
                "空闲 → 满载中位" to "${b.idle.medianMs.fmt0()} → ${b.loaded.medianMs.fmt0()} ms（+${b.increaseMs.fmt0()} ms）",
                "下载速率" to "${b.downloadMbps.fmt0()} Mbps",
                "结论" to (b.error ?: b.verdict),
            )
        }

        if (r.dns.isNotEmpty()) {
            append("<h2>DNS 解析</h2>")
            // One row per host. An error wins over timing, and a host with no addresses shows only
            // its average.
            table(*r.dns.map { d ->
                d.host to if (d.error != null) "失败：${d.error}" else "${d.avgMs.fmt0()} ms · ${d.addresses.firstOrNull().orEmpty()}"
            }.toTypedArray())
        }

        r.throughput?.let { t ->
            append("<h2>下载带宽</h2>")
            // On error only the rate row says so; the byte count, duration and host are still
            // listed.
            table(
                "速率" to if (t.error != null) "失败：${t.error}" else "${t.mbps.fmt1()} Mbps",
                "数据量" to "${t.bytes.bytesLabel()} / ${t.durationMs / 1000} 秒",
                "测速目标" to t.host,
            )
        }

        if (r.matrix.isNotEmpty()) {
            append("<h2>对战服矩阵</h2>")
            // The selected cell gets a marker, and a best RTT of zero or less prints as a dash
            // instead of a time.
            table(*r.matrix.map { c ->
                "${c.province} · ${c.isp}${if (c.selected) "（当前）" else ""}" to
                    "${c.nodeCount} 个节点 · ${if (c.bestRttMs > 0) "${c.bestRttMs.fmt0()} ms" else "—"}"
            }.toTypedArray())
        }

        append("\n</body></html>\n")
    }

    /**
     * Escapes both the key and the value of every row, so callers pass plain text and never
     * pre-escaped markup.
     */
    private fun StringBuilder.table(vararg rows: Pair<String, String>) {
        append("<table>")
        rows.forEach { (k, v) -> append("<tr><th>${esc(k)}</th><td>${esc(v)}</td></tr>") }
        append("</table>")
    }

    /**
     * The ampersand is replaced first. Doing it later would also escape the entities made by the
     * other replacements: < would end up as &amp;lt; instead of &lt;.
     */
    private fun esc(s: String): String = s
        .replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        .replace("\"", "&quot;").replace("'", "&#39;")
}
