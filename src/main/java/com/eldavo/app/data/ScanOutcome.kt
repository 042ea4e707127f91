/*
 * Holds a scan's neighbour access points, optional error text and started flag.
 */
package com.eldavo.app.data

data class ScanOutcome(
    val aps: List<NeighborAp> = emptyList(),
    val error: String? = null,
    val started: Boolean = false,
)
