package com.eldavo.app

import com.eldavo.app.net.NatResult

/** NAT check for the full test; any failure yields null instead of aborting the whole test. */
internal suspend fun MainViewModel.fullCheckNat(): NatResult? =
    runCatching { natTest() }.getOrNull()
