package com.eldavo.app

import com.eldavo.app.net.BufferbloatResult
import com.eldavo.app.net.BufferbloatTester
import com.eldavo.app.net.ProbeTarget

/** Bufferbloat check for the full test; any failure yields null, as in [fullCheckNat]. */
internal suspend fun fullCheckBufferbloat(udpTarget: ProbeTarget, bbloatUrl: String): BufferbloatResult? =
    runCatching { BufferbloatTester(udpTarget, bbloatUrl).run() }.getOrNull()
