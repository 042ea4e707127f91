/*
 * Network transports, each with a display label and short tag.
 */
package com.eldavo.app.net

enum class Transport(val label: String, val short: String) {
    UDP_STUN("UDP / STUN", "UDP"),
    TCP("TCP 握手", "TCP"),
    ICMP("ICMP Ping", "ICMP")
}
