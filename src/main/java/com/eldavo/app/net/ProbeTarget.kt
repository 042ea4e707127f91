package com.eldavo.app.net

/**
 * A target to probe — either TCP or ICMP, on a specific port for TCP.
 *
 * [host] may be an IP literal or a DNS hostname.
 */
data class ProbeTarget(
    val id: String,
    val name: String,
    val host: String,
    val port: Int,
    val transport: Transport,
    val region: String,
    /** Carrier / line hint, e.g. "CN2 GIA". */
    val note: String,
    val builtIn: Boolean = true,
    /** Province / ISP matrix coordinates — empty for non-matrix targets. */
    val province: String = "",
    val isp: String = "",
    val rttMs: Double = 0.0,
) {
    val endpoint: String
        get() = if (transport == Transport.ICMP) host else "$host:$port"

    /**
     * Endpoint to *show* the user — for a matrix-derived target this is the Province·ISP
     * designation; other targets return the plain [endpoint].
     */
    val displayEndpoint: String
        get() = if (matrixKey != null && province.isNotBlank()) "$province · $isp" else endpoint

    /** Key for the Province+ISP matrix family — null for non-matrix targets. */
    val matrixKey: String?
        get() = if (province.isNotBlank() && isp.isNotBlank()) "$province|$isp" else null
}
