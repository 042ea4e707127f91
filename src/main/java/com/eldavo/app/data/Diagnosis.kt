/*
 * Turns Wi-Fi link details, neighbour AP scans, RTT statistics, a congestion score and optional
 * NAT, bufferbloat, DNS and throughput results into a list of Finding entries, then writes a
 * one-line headline from those findings. analyze checks each input in its own section, and each
 * section adds zero or more findings to one list. That list is sorted only at the end, so the
 * order of the sections does not matter. headline takes the list that analyze returned and
 * combines its first problem entry with a level from Scoring.linkScore.
 */
package com.eldavo.app.data

import com.eldavo.app.net.BufferbloatResult
import com.eldavo.app.net.DnsResult
import com.eldavo.app.net.MappingBehavior
import com.eldavo.app.net.NatResult
import com.eldavo.app.net.ThroughputResult

/**
 * Turns raw measurements into prioritized, plain-language findings with concrete
 * suggestions.
 */
object Diagnosis {

    /**
     * Any optional input left at its default skips its section. A null nat, bbloat or throughput
     * adds nothing, and neither does an empty dns list. An empty samples list skips both the
     * roaming check and the spike correlation check.
     */
    fun analyze(
        link: WifiLinkInfo?,
        aps: List<NeighborAp>,
        stats: RttStats,
        congestion: Int,
        nat: NatResult? = null,
        bbloat: BufferbloatResult? = null,
        dns: List<DnsResult> = emptyList(),
        throughput: ThroughputResult? = null,
        samples: List<RttSample> = emptyList(),
        targetLabel: String = "",
    ): List<Finding> {
        val out = mutableListOf<Finding>()

        // Exactly one connection-status finding is always added. The VPN branch is reached only
        // when link is non-null and connected, so the link-level checks below still run under a
        // VPN.
        if (link == null || !link.connected) {
            out += Finding("not-wifi", Severity.BAD, "没有连接到 Wi-Fi",
                "当前可能在使用移动数据，或 Wi-Fi 已断开。下面的链路指标不可用。", "连接 Wi-Fi 后重新检测")
        } else if (link.isVpn) {
            out += Finding("vpn", Severity.WARN, "正在使用 VPN",
                "VPN 会额外增加加密与绕行延迟，通常会让游戏 RTT 增加 10–60ms，并可能触发对称型 NAT。",
                "比赛时关闭 VPN 再测一次对比")
        } else {
            // An empty SSID is shown with a hidden-network label, not as a blank name.
            out += Finding("wifi-ok", Severity.GOOD, "已连接 Wi-Fi：${link.ssid.ifEmpty { "隐藏网络" }}",
                "${link.band.label} · 信道 ${link.channel} · ${link.widthLabel} · ${link.wifiStandard}")
        }

        // Link-level checks only make sense while connected to Wi-Fi
        if (link != null && link.connected) {
            // Band advice
            if (link.band == Band.BAND_2G) {
                // A band that is neither 2.4 GHz nor 5/6 GHz adds no band finding.
                out += Finding("band-24", Severity.WARN, "使用 2.4 GHz 频段",
                    "2.4 GHz 穿墙好但信道少、干扰重，延迟抖动通常明显大于 5 GHz。竞技类联机建议优先 5 GHz。",
                    "把手机连到路由器的 5 GHz SSID；或关闭路由器的 2.4/5 GHz 合一（Band Steering）")
            } else if (link.band == Band.BAND_5G || link.band == Band.BAND_6G) {
                out += Finding("band-good", Severity.GOOD, "频段合适：${link.band.label}",
                    "5/6 GHz 信道宽、干扰少，更适合实时对战。")
            }

            // Signal strength
            val r = link.rssi
            // Each connected link gets exactly one RSSI finding. For example, -65 dBm fails the
            // -60 check but passes -68, so it becomes rssi-ok. A reading of -80 dBm falls through
            // every check to rssi-bad.
            if (r >= -60) out += Finding("rssi-good", Severity.GOOD, "信号强度优秀（$r dBm）", "手机与路由器之间链路质量很好。")
            else if (r >= -68) out += Finding("rssi-ok", Severity.INFO, "信号强度良好（$r dBm）", "日常使用没问题；对延迟极度敏感的比赛，-60 dBm 以内更稳。")
            else if (r >= -75) out += Finding("rssi-weak", Severity.WARN, "信号偏弱（$r dBm）",
                "弱信号下调制方式会降级，容易出现延迟尖峰与丢包，且更容易被邻居 Wi-Fi 干扰。",
                "靠近路由器，或调整路由器天线/位置；尽量直视无遮挡")
            else out += Finding("rssi-bad", Severity.BAD, "信号很弱（$r dBm）",
                "这个强度下 Wi-Fi 重传会明显增多，联机体验很难稳定。", "必须改善信号：靠近路由器、换 5 GHz、加 Mesh/AP")

            // SNR (measured or estimated from band/width)
            link.snrDb?.let { snr ->
                val tag = if (link.snrEstimated) "（按频段/带宽估算）" else "（实测）"
                // This block runs only when snrDb is non-null. For example, 20 dB is not below 15
                // but is below 25, so it becomes snr-fair. The tag records whether the value was
                // measured or estimated.
                when {
                    snr < 15 -> out += Finding("snr-bad", Severity.BAD, "信噪比过低：$snr dB$tag",
                        "信号几乎被噪声淹没，会出现大量重传和随机卡顿。", "换信道、靠近路由器，或检查周围是否有微波炉/蓝牙/无绳电话干扰")
                    snr < 25 -> out += Finding("snr-fair", Severity.WARN, "信噪比一般：$snr dB$tag",
                        "能上网，但高负载或干扰增大时容易掉速、抖动。", "尝试切换到更空闲的信道")
                    else -> out += Finding("snr-good", Severity.GOOD, "信噪比良好：$snr dB$tag",
                        "信号与噪声的余量充足。")
                }
            }

            // Congestion
            if (congestion >= 65) {
                // suggestChannel may return null, and in that case the suggestion falls back to
                // generic advice to pick a quieter channel manually.
                val best = ChannelAnalyzer.suggestChannel(aps, link.band)
                out += Finding("congestion-high", Severity.WARN, "当前信道很拥挤（干扰评分 $congestion/100）",
                    "同信道/邻信道有较多 AP，空口竞争会让延迟忽高忽低。",
                    best?.let { "建议把路由器信道改为 $it（${link.band.short}）" } ?: "建议在路由器里手动选择更空闲的信道")
            } else if (congestion >= 35) {
                // A congestion score below 35 adds no finding.
                out += Finding("congestion-mid", Severity.INFO, "信道有一定干扰（评分 $congestion/100）",
                    "周围 AP 数量中等，通常还能接受。")
            }

            // Low negotiated link rate with good SNR → channel width likely too narrow
            if (link.rxLinkSpeedMbps in 1..99 && (link.snrDb ?: 0) > 25) {
                // A link speed of 0 falls outside 1..99 and is skipped. A null SNR counts as 0,
                // which fails the > 25 test, so this finding needs a known, good SNR.
                out += Finding("link-speed-low", Severity.INFO, "协商速率偏低（${link.rxLinkSpeedMbps} Mbps）",
                    if (link.channelWidthKnown) "信号不错但速率不高，可能是信道带宽只有 ${link.channelWidthMhz}MHz，或路由器较老。"
                    else "信号不错但速率不高，可能是信道带宽设置较窄，或路由器较老。",
                    "在路由器里把信道带宽设为 80MHz（5 GHz）通常能显著改善")
            }

            // Roaming during test
            val bssids = samples.mapNotNull { it.bssidAtSample }.filter { it.isNotEmpty() }.distinct()
            // Null and empty BSSIDs are dropped before deduplication, so two or more distinct
            // values mean the device changed access points during the test. The message reports
            // the count of distinct APs, not the number of switches.
            if (bssids.size > 1) {
                out += Finding("roaming", Severity.WARN, "测试期间发生了漫游（切换了 ${bssids.size} 个 AP）",
                    "在多个 AP/Mesh 节点之间切换时会有短暂的延迟尖峰甚至丢包，正好发生在对战时非常致命。",
                    "尽量固定在同一个 AP 附近；Mesh 用户可尝试关闭「快速漫游」或调整节点位置")
            }
        }

        // Latency
        if (stats.sent > 0) {
            // The whole latency section depends on at least one probe having been sent. For
            // example, a median of 50 ms fails <= 35 but passes <= 70, so it becomes latency-good.
            val med = stats.medianMs
            val tgt = if (targetLabel.isNotEmpty()) "（目标：$targetLabel）" else ""
            when {
                med <= 35 -> out += Finding("latency-great", Severity.GOOD, "延迟极佳：中位 ${med.fmt0()}ms$tgt",
                    "这个 RTT 对实时足球游戏来说几乎没有可感知的滞后。")
                med <= 70 -> out += Finding("latency-good", Severity.GOOD, "延迟良好：中位 ${med.fmt0()}ms$tgt",
                    "正常联机完全够用。注意看抖动和尖峰，它们比平均值更影响手感。")
                med <= 110 -> out += Finding("latency-fair", Severity.WARN, "延迟偏高：中位 ${med.fmt0()}ms$tgt",
                    "能踢，但传球/抢断会有可感知的滞后。若目标服务器在海外，这是正常的物理距离成本。",
                    "选择离你更近的服务器区域；检查是否有后台下载/代理")
                else -> out += Finding("latency-bad", Severity.BAD, "延迟很高：中位 ${med.fmt0()}ms$tgt",
                    "这个延迟会明显影响操作判定与对抗。", "换更近的测试目标对比，判断是本地网络还是服务器距离问题")
            }

            // The jitter limits are strict, so exactly 20 ms counts as good and exactly 40 ms
            // counts as a warning.
            if (stats.jitterMs > 40) {
                out += Finding("jitter-bad", Severity.BAD, "抖动严重：${stats.jitterMs.fmt1()}ms",
                    "延迟忽高忽低比稳定的高延迟更难受，游戏内表现为「忽快忽慢」「瞬移」。常见原因是 Wi-Fi 干扰、弱信号或路由器队列。",
                    "优先排查 Wi-Fi：换 5 GHz、换信道、靠近路由器；再看 Bufferbloat")
            } else if (stats.jitterMs > 20) {
                out += Finding("jitter-warn", Severity.WARN, "抖动偏大：${stats.jitterMs.fmt1()}ms",
                    "网络不够平稳，比赛中可能出现轻微的不同步。")
            } else {
                out += Finding("jitter-good", Severity.GOOD, "抖动很小：${stats.jitterMs.fmt1()}ms", "延迟稳定，手感会更一致。")
            }

            when {
                // Here lossPct is at least 3, so the division cannot be by zero. For example, 4%
                // gives 100 / 4 = 25, meaning one packet in 25 is lost. The coerceAtLeast(2) keeps
                // the figure at 2 or more when loss is above 50%.
                stats.lossPct >= 3.0 -> out += Finding("loss-bad", Severity.BAD,
                    "丢包严重：${stats.lossPct.fmt1()}%",
                    "每 ${(100.0 / stats.lossPct).toInt().coerceAtLeast(2)} 个包就有 1 个丢失。游戏会出现卡顿、断连、指令丢失。",
                    "检查 Wi-Fi 信号与干扰；用网线/AP 对比；若 Wi-Fi 正常则可能是宽带或运营商问题")
                stats.lossPct >= 0.8 -> out += Finding("loss-warn", Severity.WARN, "存在丢包：${stats.lossPct.fmt1()}%",
                    "不算严重，但对战关键时刻的丢包会造成卡顿。")
                stats.lossPct > 0 -> out += Finding("loss-minor", Severity.INFO, "轻微丢包：${stats.lossPct.fmt1()}%", "偶发个别丢包，通常可接受。")
                else -> out += Finding("loss-none", Severity.GOOD, "测试期间零丢包", "所有探测包都收到了响应。")
            }

            // Worst burst = loss concentrated in a short window
            if (stats.worstLossyWindowPct >= 5.0) {
                out += Finding("loss-burst", Severity.WARN,
                    "存在间歇性丢包：最差 10 秒窗口丢 ${stats.worstLossyWindowPct.fmt0()}%",
                    "平均丢包可能不高，但短时间集中丢包对比赛影响最大。",
                    "做 10–30 分钟稳定性监测，找出丢包发生的时间与信号状态")
            }

            // Spike ↔ RSSI correlation: when most spikes line up with weak-signal
            // samples, report Wi-Fi as the bottleneck instead of a generic spike finding.
            if (stats.spikeCount > 0 && samples.isNotEmpty()) {
                // The spike samples are rebuilt from the raw samples using the same threshold,
                // counting only successful probes. This list can be empty even when spikeCount is
                // positive.
                val spikeSamples = samples.filter { it.ok && it.rttMs > stats.spikeThresholdMs }
                // A missing RSSI counts as 0, which lies outside -127..-70, so such samples never
                // count as weak-signal spikes.
                val spikesWithWeakRssi = spikeSamples.count { (it.rssiAtSample ?: 0) in -127..-70 }
                val detail = "共 ${stats.spikeCount} 次超过 ${stats.spikeThresholdMs.fmt0()}ms 的尖峰，最大 ${stats.maxMs.fmt0()}ms。"
                // The Wi-Fi cause is reported when at least half of the spike samples had weak
                // signal. For example, 3 weak out of 5 gives 0.6, which produces spike-rssi, while
                // 2 out of 5 falls through to the generic spike finding.
                if (spikeSamples.isNotEmpty() && spikesWithWeakRssi.toDouble() / spikeSamples.size >= 0.5) {
                    out += Finding("spike-rssi", Severity.WARN, "延迟尖峰与弱信号高度相关",
                        detail + " 其中 ${spikesWithWeakRssi}/${spikeSamples.size} 次发生在信号低于 -70dBm 时，说明 Wi-Fi 链路是主要瓶颈。",
                        "改善信号覆盖比换宽带更能解决问题")
                } else {
                    // The threshold uses integer division. For example, with 25 sent the limit is
                    // 25 / 10 = 2, so 3 spikes give WARN and 2 spikes give INFO.
                    out += Finding("spike", if (stats.spikeCount > stats.sent / 10) Severity.WARN else Severity.INFO,
                        "检测到 ${stats.spikeCount} 次延迟尖峰", detail)
                }
            }
        }

        // NAT / connectivity for online matches
        nat?.let {
            // Mapping behaviours other than these three add no NAT finding.
            when (it.behavior) {
                MappingBehavior.BLOCKED -> out += Finding("nat-blocked", Severity.BAD, "UDP 出站被阻断",
                    "STUN 探测全部无响应，联机对战很可能无法建立或频繁掉线。",
                    "检查路由器防火墙、运营商限制，尝试切换网络对比")
                MappingBehavior.ADDRESS_PORT_DEPENDENT -> out += Finding("nat-symmetric", Severity.WARN, "对称型 NAT",
                    "每个目标分配不同公网端口，P2P 直连成功率低，容易被迫走中继，实际延迟会高于测得的 RTT。",
                    "路由器开启 UPnP 或为手机设置 DMZ；必要时联系运营商申请公网 IP")
                MappingBehavior.ENDPOINT_INDEPENDENT -> out += Finding("nat-good", Severity.GOOD, "NAT 类型对 P2P 友好",
                    "端点无关映射，打洞成功率高。")
                else -> {}
            }
        }

        // Bufferbloat
        bbloat?.let { b ->
            if (b.error == null && b.idle.received > 0) {
                // Grading is used only when the test reported no error and the idle phase got
                // replies. A and B count as good, C as a warning, and any other grade string as
                // bad.
                when (b.grade) {
                    "A", "B" -> out += Finding("bbloat-good", Severity.GOOD, "Bufferbloat 控制良好（${b.grade}，满载 +${b.increaseMs.fmt0()}ms）",
                        "下载占满带宽时延迟只上升 ${b.increaseMs.fmt0()}ms。")
                    "C" -> out += Finding("bbloat-c", Severity.WARN, "Bufferbloat 一般（C，满载 +${b.increaseMs.fmt0()}ms）",
                        "有人看视频或下载时，你的操作延迟会明显变差。",
                        "路由器启用 SQM / QoS（如 fq_codel），或给手机设置优先级")
                    else -> out += Finding("bbloat-bad", Severity.BAD, "Bufferbloat 严重（${b.grade}，满载 +${b.increaseMs.fmt0()}ms）",
                        "只要家庭网络有别的流量，游戏延迟就会翻几倍。这是「测速很快但游戏卡」的最常见原因。",
                        "路由器开启 SQM/QoS，限制下载占满；比赛时避免同时下载/看 4K")
                }
            }
        }

        // DNS
        val dnsOk = dns.filter { it.error == null && it.avgMs > 0 }
        // The average covers only resolvers that had no error and a positive time. For example,
        // 100 ms and 220 ms average to 160 ms, which is over 150 and becomes dns-slow.
        if (dnsOk.isNotEmpty()) {
            val avg = dnsOk.map { it.avgMs }.average()
            if (avg > 150) out += Finding("dns-slow", Severity.WARN, "DNS 解析较慢（平均 ${avg.fmt0()}ms）",
                "影响登录、匹配、商店加载；对局内延迟影响较小。",
                "把 DNS 改为运营商 DNS 或 223.5.5.5 / 119.29.29.29")
            else out += Finding("dns-ok", Severity.INFO, "DNS 正常（平均 ${avg.fmt0()}ms）", "域名解析速度不影响对局内的实时延迟。")
        }

        // Throughput (informational)
        throughput?.let {
            // A throughput result that is not ok is ignored without adding a finding.
            if (it.ok) out += Finding("throughput", Severity.INFO, "下载带宽约 ${it.mbps.fmt0()} Mbps",
                "实况足球对带宽要求很低（几 Mbps），带宽大小不等于延迟低；稳定性更重要。")
        }

        // Findings are sorted by severity rank, with the id breaking ties. This gives a stable
        // order when two findings share a severity.
        return out.sortedWith(compareBy({ it.severity.rank }, { it.id }))
    }

    /**
     * The headline expects the findings in the order analyze returns them. A missing or
     * disconnected link returns early, before any scoring.
     */
    fun headline(link: WifiLinkInfo?, stats: RttStats, congestion: Int, findings: List<Finding>): String {
        if (link == null || !link.connected) return "未连接 Wi-Fi"
        // This takes the first BAD or WARN entry in list order, and otherwise the first finding of
        // any kind. It is null only when the list is empty.
        val bad = findings.firstOrNull { it.severity == Severity.BAD || it.severity == Severity.WARN }
            ?: findings.firstOrNull()
        // toInt truncates the score, so 79.9 becomes 79 and falls into the middle level.
        val score = Scoring.linkScore(link, congestion).toInt()
        val level = when {
            score >= 80 -> "Wi-Fi 链路健康"
            score >= 60 -> "Wi-Fi 链路尚可"
            else -> "Wi-Fi 链路存在问题"
        }
        // When there are no findings, the headline is only the level text.
        return if (bad != null) "$level · ${bad.title}" else level
    }
}
