package com.eldavo.app.net

import com.eldavo.app.data.RttSample

/**
 * Result of running a single probe and gathering samples.
 */
data class ProbeOutcome(
    val samples: List<RttSample> = emptyList(),
    val error: String? = null,
    /** How the probe was actually performed. Empty when not set. */
    val method: String = "",
    /** The IP literal the probe actually dialed. Empty when not set. */
    val resolvedAddress: String = ""
)
