package com.eldavo.app.data

/** Congestion summary for one (band, channel) cell. */
data class ChannelLoad(
    val band: Band,
    val channel: Int,
    /** APs scanned exactly on this channel. */
    val apCount: Int,
    /** APs whose spectrum overlaps this channel (≥ apCount). */
    val overlappingAps: Int,
    /** Strongest observed neighbor on this cell, dBm. */
    val strongestRssi: Int,
    /** Interference score 0–100 — higher = busier. */
    val score: Int,
    val isCurrent: Boolean
)
