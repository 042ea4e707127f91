/*
 * Holds an address and port from STUN; isIpv6 checks the address family.
 */
package com.eldavo.app.net

import java.net.Inet6Address
import java.net.InetAddress

/** STUN 地址属性中的 (地址, 端口)。 */
data class StunMapped(val address: InetAddress, val port: Int) {
    fun isIpv6(): Boolean = address is Inet6Address
}
