/*
 * Sends binding requests to each configured server from one shared UDP socket and records the
 * public address and port that each server reports back. Every server adds exactly one NatMapping,
 * whether it succeeded or failed, in list order. The successful mappings are then compared to pick
 * a MappingBehavior: differing IPs, differing ports, or one shared endpoint. That behaviour
 * selects the verdict and advice. Using the same socket for every server is what makes the
 * comparison meaningful, and the socket is closed on every path once it exists.
 */
package com.eldavo.app.net

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 通过 STUN 探测 NAT 行为。
 *
 * 流程（简化版）：
 * 1. 同一个本地 socket 分别向多个 STUN 服务器发送 Binding Request。
 *    - 全部返回相同 (publicIP, publicPort) → Endpoint-Independent Mapping
 *      → P2P 直连友好。
 *    - 不同目标返回不同映射 → Symmetric NAT 或 Port/Address Dependent
 *      → P2P 直连困难。
 * 2. udpWorks：是否完全无响应 → 防火墙或运营商屏蔽 UDP。
 */
class NatTester(
    private val servers: List<Pair<String, Int>> = ProbeTargets.natServers,
    private val timeoutMs: Int = 1500,
    /** 本机视角地址为未指定地址（如 ::）时使用的兜底本地 IPv4。 */
    private val localIpv4Fallback: String = "",
) {
    suspend fun run(): NatResult = withContext(Dispatchers.IO) {
        // If the socket cannot be created, the result keeps its defaults (UNKNOWN behaviour, no
        // mappings, udpWorks false) and carries only the exception message in the advice.
        val socket = runCatching { DatagramSocket() }.getOrElse {
            return@withContext NatResult(
                verdict = "无法创建 UDP 套接字",
                advice = "请检查网络权限：${it.message.orEmpty()}",
            )
        }

        val all = mutableListOf<NatMapping>()
        try {
            for ((host, port) in servers) {
                // An unresolvable host gets a failed entry and no probe, so the mappings list
                // still lines up one-to-one with servers.
                val target = runCatching { InetAddress.getByName(host) }.getOrElse {
                    all += NatMapping("$host:$port", "", 0, 0.0, false, "DNS 解析失败")
                    continue
                }
                var resp: StunMapped? = null
                var rtt = 0.0
                // At most two attempts per server, each with a fresh transaction id, so a late
                // reply to the first attempt cannot be mistaken for the second.
                repeat(2) {
                    // Once a mapping is in hand, the remaining iteration does nothing.
                    if (resp != null) return@repeat
                    val tid = Stun.newTransactionId()
                    val req = Stun.buildBindingRequest(tid)
                    val sendTime = System.nanoTime()
                    try {
                        socket.send(DatagramPacket(req, req.size, target, port))
                        val buf = ByteArray(1500)
                        val pkt = DatagramPacket(buf, buf.size)
                        // Each receive blocks for up to timeoutMs; a timeout throws, the empty
                        // catch below swallows it, and the attempt ends with resp still null.
                        socket.soTimeout = timeoutMs
                        var got: StunResponse? = null
                        // The deadline stops unrelated packets from keeping the loop alive, but it
                        // is checked only between receives, so one attempt can run past it.
                        val deadline = System.nanoTime() + timeoutMs * 1_000_000L
                        while (got == null && System.nanoTime() < deadline) {
                            socket.receive(pkt)
                            val r = Stun.parse(pkt.data, pkt.length)
                            // Packets that fail to parse or carry another transaction id are
                            // dropped and the loop waits again.
                            if (r != null && r.transactionId.contentEquals(tid)) got = r
                        }
                        if (got != null) {
                            resp = got.bestMapping
                            // RTT runs from this attempt's send and is given in milliseconds:
                            // 23_500_000 ns elapsed gives 23.5.
                            rtt = (System.nanoTime() - sendTime) / 1_000_000.0
                        }
                    } catch (e: Exception) {
                    }
                }
                val m = resp
                all += if (m != null) NatMapping(
                    server = "$host:$port",
                    mappedIp = m.address.hostAddress.orEmpty(),
                    mappedPort = m.port,
                    rttMs = rtt,
                    ok = true,
                    note = if (m.isIpv6()) "IPv6" else "IPv4",
                ) else NatMapping("$host:$port", "", 0, 0.0, false, "无响应")
            }

            val localHostAddr = runCatching { socket.localAddress?.hostAddress.orEmpty() }
                .getOrDefault("")
            // 本机视角为未指定地址时，改用兜底的本地 IPv4。
            val localIp = when (localHostAddr) {
                "0.0.0.0", "::", "0:0:0:0:0:0:0:0" -> localIpv4Fallback
                else -> localHostAddr
            }
            val localPort = runCatching { socket.localPort }.getOrDefault(0)

            // Only entries that responded with a mapped IP count; if there are none, every server
            // failed or could not be resolved, so the result is BLOCKED with udpWorks false.
            val ok = all.filter { it.ok && it.mappedIp.isNotEmpty() }
            if (ok.isEmpty()) {
                return@withContext NatResult(
                    mappings = all,
                    behavior = MappingBehavior.BLOCKED,
                    udpWorks = false,
                    localIp = localIp,
                    localPort = localPort,
                    verdict = "UDP 出站不可用",
                    advice = "所有 STUN 服务器都没有响应。可能是网络禁止 UDP、运营商限制，" +
                        "或当前 Wi-Fi 有严格防火墙。联机对战通常依赖 UDP，这种情况会严重影响体验。",
                )
            }

            val ips = ok.map { it.mappedIp }.distinct()
            val ports = ok.map { it.mappedPort }.distinct()
            // IP differences win over port differences. Same IP with ports 5000 and 5001 gives
            // ADDRESS_PORT_DEPENDENT, and a single responding server always yields
            // ENDPOINT_INDEPENDENT.
            val behavior = when {
                ips.size > 1 -> MappingBehavior.ADDRESS_DEPENDENT
                ports.size == 1 -> MappingBehavior.ENDPOINT_INDEPENDENT
                else -> MappingBehavior.ADDRESS_PORT_DEPENDENT
            }
            // When several values differ, the one from the earliest responding server in list
            // order is reported.
            val publicIp = ips.firstOrNull().orEmpty()
            val mappedPort = ports.firstOrNull() ?: 0
            val friendly = behavior == MappingBehavior.ENDPOINT_INDEPENDENT

            val verdict = when (behavior) {
                MappingBehavior.ENDPOINT_INDEPENDENT -> "NAT 映射稳定，P2P 友好"
                MappingBehavior.ADDRESS_DEPENDENT -> "映射随目标地址变化"
                MappingBehavior.ADDRESS_PORT_DEPENDENT -> "对称型 NAT，P2P 直连困难"
                else -> "已取得公网映射"
            }
            val advice = when (behavior) {
                MappingBehavior.ENDPOINT_INDEPENDENT ->
                    "同一个本地端口对所有目标保持同一公网映射，NAT 打洞成功率高。" +
                    "和对手直连时更容易建立低延迟通道。"
                MappingBehavior.ADDRESS_DEPENDENT ->
                    "NAT 会按目标地址更换映射。多数情况下仍能通过 STUN 打洞，" +
                    "但成功率低于锥形 NAT。"
                MappingBehavior.ADDRESS_PORT_DEPENDENT ->
                    "每个目标地址+端口都会分配新的公网端口，这是对称型 NAT。" +
                    "P2P 直连通常失败，只能走中继，实际对战延迟会比测得的 RTT 更高。" +
                    "可尝试在路由器上开启 UPnP / DMZ，或联系运营商。"
                else -> ""
            }
            NatResult(
                mappings = all,
                behavior = behavior,
                publicIp = publicIp,
                mappedPort = mappedPort,
                localIp = localIp,
                localPort = localPort,
                udpWorks = true,
                friendly = friendly,
                verdict = verdict,
                advice = advice,
            )
        } finally {
            // Runs on every exit, including the BLOCKED early return, and ignores any error from
            // close.
            runCatching { socket.close() }
        }
    }
}
