/*
 * Holds the built-in probe targets, grouped by transport, and the pure helpers that combine and
 * rank them. `merged` builds the working list from remote and built-in targets, and `bestTarget`
 * ranks a list by `rttMs`. `matrixCells` groups UDP/STUN targets that carry a `matrixKey` into one
 * cell per (province, ISP), using `bestTarget` for each cell's RTT. `matrixIsps` and
 * `matrixProvinces` then lay those cells out as columns and rows. There is no mutable state: every
 * function works only on the lists passed in or on the fixed `val` lists.
 */
package com.eldavo.app.net

/** 矩阵运营商列的固定顺序 */
private val MATRIX_ISP_ORDER = listOf("电信", "联通", "移动", "网易", "阿里云")

/** 矩阵的运营商列（从格子中提取并按 MATRIX_ISP_ORDER 稳定排序） */
fun matrixIsps(cells: List<MatrixCell>): List<String> {
    // `distinct` keeps the order of first appearance, so any ISP missing from `MATRIX_ISP_ORDER`
    // stays in the order the cells list it.
    val present = cells.map { it.isp }.distinct()
    // Walking the fixed list rather than `present` makes the known ISPs come out in the fixed
    // order, whatever order the cells arrive in.
    val ordered = MATRIX_ISP_ORDER.filter { it in present }
    val rest = present.filter { it !in MATRIX_ISP_ORDER } // 未知运营商兜底
    // Example: cell ISPs [移动, X, 电信, 移动] give present [移动, X, 电信], ordered [电信, 移动] and rest [X],
    // so the result is [电信, 移动, X].
    return ordered + rest
}

/**
 * 矩阵的省份行：按省份分组，按组内最低 RTT 升序。
 * 未测（bestRttMs<=0）的格子视为最大值，整行未测的省份排到末尾。
 */
fun matrixProvinces(cells: List<MatrixCell>): List<Pair<String, List<MatrixCell>>> =
    cells.groupBy { it.province }.toList().sortedBy { (_, row) ->
        row.minOfOrNull { if (it.bestRttMs > 0) it.bestRttMs else Double.MAX_VALUE } ?: Double.MAX_VALUE
    }

/** 预设探测目标 */
object ProbeTargets {

    // UDP：实况对战 TURN/STUN 节点
    val udp = listOf(
        ProbeTarget(
            id = "udp-pes-turn-hz", name = "实况·TURN 杭州", host = "61.174.14.98", port = 2580,
            transport = Transport.UDP_STUN, region = "实况对战",
            note = "网易 TURN 中继，抓包中实际分配",
        ),
        ProbeTarget(
            id = "udp-pes-turn-mobile", name = "实况·TURN 移动", host = "111.3.92.82", port = 2580,
            transport = Transport.UDP_STUN, region = "实况对战",
            note = "移动线路 TURN 中继",
        ),
        ProbeTarget(
            id = "udp-pes-stun-hz1", name = "实况·STUN 杭州①", host = "61.153.100.68", port = 2580,
            transport = Transport.UDP_STUN, region = "实况对战",
            note = "同组 STUN 节点，实测可回包",
        ),
        ProbeTarget(
            id = "udp-pes-stun-hz2", name = "实况·STUN 杭州②", host = "61.153.100.69", port = 2580,
            transport = Transport.UDP_STUN, region = "实况对战",
            note = "同组 STUN 节点",
        ),
        ProbeTarget(
            id = "udp-pes-stun-hz3", name = "实况·STUN 杭州③", host = "61.174.14.99", port = 2480,
            transport = Transport.UDP_STUN, region = "实况对战",
            note = "同组 STUN 节点（2480）",
        ),
        // ── 公共 STUN 服务器 ──
        ProbeTarget(
            id = "udp-mi", name = "小米 STUN", host = "stun.miwifi.com", port = 3478,
            transport = Transport.UDP_STUN, region = "国内",
            note = "国内 Anycast，最贴近国内游戏服的回程",
        ),
        ProbeTarget(
            id = "udp-bili", name = "B 站 STUN", host = "stun.chat.bilibili.com", port = 3478,
            transport = Transport.UDP_STUN, region = "国内", note = "上海节点，WebRTC 常用",
        ),
        ProbeTarget(
            id = "udp-tencent", name = "腾讯 STUN", host = "stun.qq.com", port = 3478,
            transport = Transport.UDP_STUN, region = "国内", note = "深圳节点",
        ),
        ProbeTarget(
            id = "udp-cf", name = "Cloudflare", host = "stun.cloudflare.com", port = 3478,
            transport = Transport.UDP_STUN, region = "国际", note = "全球 Anycast，适合作为基准",
        ),
        ProbeTarget(
            id = "udp-google", name = "Google", host = "stun.l.google.com", port = 19302,
            transport = Transport.UDP_STUN, region = "国际", note = "海外基准（国内可能不可达）",
        ),
    )

    // TCP 握手目标
    // 前缀 tcp-pes-lobby-*：实况大厅/匹配网关，杭州/上海各一
    val tcp = listOf(
        ProbeTarget(
            id = "tcp-pes-lobby-hz", name = "实况·大厅 杭州", host = "42.186.111.111", port = 25003,
            transport = Transport.TCP, region = "实况大厅",
            note = "网易大厅/匹配网关（手机抓包）",
        ),
        ProbeTarget(
            id = "tcp-pes-lobby-sh", name = "实况·大厅 上海", host = "42.186.107.134", port = 11271,
            transport = Transport.TCP, region = "实况大厅",
            note = "网易大厅/匹配网关（手机抓包）",
        ),
        ProbeTarget("tcp-baidu", "百度", "www.baidu.com", 443, Transport.TCP, "国内", "TCP 握手 RTT"),
        ProbeTarget("tcp-qq", "腾讯", "www.qq.com", 443, Transport.TCP, "国内", "深圳"),
        ProbeTarget("tcp-aliyun", "阿里云", "www.aliyun.com", 443, Transport.TCP, "国内", "杭州"),
        ProbeTarget("tcp-cf", "1.1.1.1", "1.1.1.1", 443, Transport.TCP, "国际", "Cloudflare Anycast"),
        ProbeTarget("tcp-google", "8.8.8.8", "8.8.8.8", 443, Transport.TCP, "国际", "Google DNS 的 443 端口"),
    )

    // ICMP 常见稳定节点
    val icmp = listOf(
        ProbeTarget("icmp-ali", "阿里 DNS", "223.5.5.5", 0, Transport.ICMP, "国内", "Anycast"),
        ProbeTarget("icmp-dnspod", "DNSPod", "119.29.29.29", 0, Transport.ICMP, "国内", "Anycast"),
        ProbeTarget("icmp-114", "114 DNS", "114.114.114.114", 0, Transport.ICMP, "国内", "南京"),
        ProbeTarget("icmp-cf", "1.1.1.1", "1.1.1.1", 0, Transport.ICMP, "国际", "Cloudflare"),
    )

    /** NAT 类型识别用的 STUN 服务器（主机, 端口） */
    val natServers = listOf(
        "stun.miwifi.com" to 3478,
        "stun.chat.bilibili.com" to 3478,
        "stun.qq.com" to 3478,
        "stun.cloudflare.com" to 3478,
        "stun.l.google.com" to 19302,
    )

    /** 国内 HTTP 镜像（大文件直链） */
    val domesticMirrors = listOf(
        "https://mirrors.aliyun.com/ubuntu-releases/24.04/ubuntu-24.04.2-live-server-amd64.iso",
        "https://mirrors.tuna.tsinghua.edu.cn/ubuntu-releases/24.04/ubuntu-24.04.2-live-server-amd64.iso",
        "https://mirrors.cloud.tencent.com/ubuntu-releases/24.04/ubuntu-24.04.2-live-server-amd64.iso",
    )

    /** Cloudflare 测速默认地址（国际） */
    const val DEFAULT_DOWNLOAD_URL = "https://speed.cloudflare.com/__down?bytes=200000000"
    const val DEFAULT_UPLOAD_URL = "https://speed.cloudflare.com/__up"

    /**
     * The `when` has no `else` branch, so it compiles only while these three cases cover every
     * `Transport` value.
     */
    fun byTransport(transport: Transport): List<ProbeTarget> = when (transport) {
        Transport.UDP_STUN -> udp
        Transport.TCP -> tcp
        Transport.ICMP -> icmp
    }

    /** 所有内置目标 */
    fun all(): List<ProbeTarget> = udp + tcp + icmp

    /**
     * 合并远程下发：远程目标按 transport 排在内置之前。
     * UDP / TCP 有远程下发时，内置里去掉实况组（实况对战 / 实况大厅）；没下发的回落到完整内置。
     * 内置 ICMP 始终保留。
     */
    fun merged(remote: List<ProbeTarget>?): List<ProbeTarget> {
        // A null or empty remote list returns the full built-ins unchanged, in the order UDP, TCP,
        // ICMP.
        if (remote.isNullOrEmpty()) return all()
        // `filter` keeps the remote order within each transport, so remote targets of one
        // transport stay in their delivered order.
        val remoteUdp = remote.filter { it.transport == Transport.UDP_STUN }
        val remoteTcp = remote.filter { it.transport == Transport.TCP }
        val remoteIcmp = remote.filter { it.transport == Transport.ICMP }
        // 远程下发了某 transport 时，内置去掉对应实况组
        val builtInUdp = if (remoteUdp.isNotEmpty()) udp.filter { it.region != "实况对战" } else udp
        // The 实况 groups are dropped only for a transport that has at least one remote target.
        // Example: remote holds one UDP target and no TCP. Built-in UDP then keeps only its five
        // public STUN entries, while built-in TCP keeps all seven, including both 实况大厅 gateways.
        val builtInTcp = if (remoteTcp.isNotEmpty()) tcp.filter { it.region != "实况大厅" } else tcp
        // Each transport block puts remote targets first, then built-ins. No deduplication by id
        // or host is done, so a remote target that matches a built-in one appears twice.
        return remoteUdp + builtInUdp + remoteTcp + builtInTcp + remoteIcmp + icmp
    }

    /** 取 RTT 最低的目标。RTT<=0 视为未测，只有全部未测时才在全体中取最低 */
    fun bestTarget(targets: List<ProbeTarget>): ProbeTarget? =
        targets.filter { it.rttMs > 0 }.minByOrNull { it.rttMs } ?: targets.minByOrNull { it.rttMs }

    /**
     * 运营商对角矩阵的格子：按（省份, 运营商）分组 UDP/STUN 且有 matrixKey 的目标，
     * 取组内 RTT 最低目标的 RTT（没有则为 0），并标出与 selected 同省份同运营商的格子。
     */
    fun matrixCells(targets: List<ProbeTarget>, selected: ProbeTarget): List<MatrixCell> {
        // Only UDP/STUN targets with a non-null `matrixKey` become cells. TCP and ICMP targets
        // never appear in the matrix.
        val eligible = targets.filter { it.transport == Transport.UDP_STUN && it.matrixKey != null }
        // The (province, ISP) pairs are unique keys, so at most one resulting cell can be marked
        // `selected`.
        return eligible.groupBy { it.province to it.isp }
            .map { (key, group) ->
                val best = bestTarget(group)
                // `bestTarget` prefers the lowest positive RTT and falls back to the lowest
                // overall only when none is positive. For example, a group with RTTs [0.0, 35.2,
                // 12.8] gets 12.8, and a group with [0.0, 0.0] gets 0.0, which `matrixProvinces`
                // then treats as untested.
                MatrixCell(
                    province = key.first,
                    isp = key.second,
                    nodeCount = group.size,
                    bestRttMs = best?.rttMs ?: 0.0,
                    selected = selected.province == key.first && selected.isp == key.second,
                )
            }
            .sortedWith(compareBy({ it.province }, { it.isp }))
    }

    /** 默认选中目标：targets 中首个同 transport 的目标，没有则取内置首个 */
    fun defaultFor(targets: List<ProbeTarget>, transport: Transport): ProbeTarget =
        targets.firstOrNull { it.transport == transport } ?: byTransport(transport).first()

    /** 自定义目标 */
    fun custom(host: String, port: Int, transport: Transport) = ProbeTarget(
        id = "custom", name = "自定义", host = host, port = port, transport = transport,
        region = "自定义", note = "手动指定的测试目标", builtIn = false,
    )
}
