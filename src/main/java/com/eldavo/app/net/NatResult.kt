/*
 * Immutable outcome of one NAT probe: per-server mappings, the classified behaviour, the first
 * public and local endpoints, and the verdict and advice text shown to the user.
 */
package com.eldavo.app.net

data class NatResult(
    val mappings: List<NatMapping> = emptyList(),
    val behavior: MappingBehavior = MappingBehavior.UNKNOWN,
    val publicIp: String = "",
    val mappedPort: Int = 0,
    val localIp: String = "",
    val localPort: Int = 0,
    val udpWorks: Boolean = false,
    /** 对 P2P 对战是否友好（仅端点无关映射时为 true） */
    val friendly: Boolean = false,
    val verdict: String = "",
    val advice: String = "",
)
