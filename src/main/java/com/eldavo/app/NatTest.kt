/*
 * Runs a NAT test, using the link's IPv4 address at call time as the local fallback.
 */
package com.eldavo.app

import com.eldavo.app.net.NatResult
import com.eldavo.app.net.NatTester

internal suspend fun MainViewModel.natTest(): NatResult =
    NatTester(localIpv4Fallback = _link.value.ipv4).run()
