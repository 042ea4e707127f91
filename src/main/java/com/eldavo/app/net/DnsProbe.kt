/*
 * Times DNS lookups for each host over several rounds on the IO dispatcher and returns one
 * DnsResult per host, in input order.
 */
package com.eldavo.app.net

import java.net.InetAddress
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** DNS 解析耗时探测。 */
object DnsProbe {
    suspend fun measure(hosts: List<String> = listOf("www.baidu.com", "www.qq.com", "www.aliyun.com"),
                        rounds: Int = 3): List<DnsResult> = withContext(Dispatchers.IO) {
        hosts.map { host ->
            val times = mutableListOf<Double>()
            var addrs: List<String> = emptyList()
            var err: String? = null
            // Only successful rounds add a time; addrs holds the last success's addresses and err
            // the last failure message, even if later rounds succeeded.
            repeat(rounds) {
                try {
                    val t0 = System.nanoTime()
                    val all = InetAddress.getAllByName(host)
                    val ms = (System.nanoTime() - t0) / 1e6
                    times.add(ms); addrs = all.mapNotNull { it.hostAddress }
                } catch (e: Exception) { err = e.message ?: "解析失败" }
            }
            DnsResult(host, times, addrs, err)
        }
    }
}
