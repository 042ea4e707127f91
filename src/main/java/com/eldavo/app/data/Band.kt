/*
 * Names Wi-Fi radio bands and maps a frequency in MHz to one, returning UNKNOWN outside the listed
 * ranges.
 */
package com.eldavo.app.data

/** Wi-Fi radio band. */
enum class Band(val label: String, val short: String) {
    BAND_2G("2.4 GHz", "2.4G"),
    BAND_5G("5 GHz", "5G"),
    BAND_6G("6 GHz", "6G"),
    UNKNOWN("未知", "?");

    companion object {
        /**
         * Ranges are inclusive, so 5925 is 5 GHz and 5926 is 6 GHz.
         */
        fun fromFrequency(mhz: Int): Band = when (mhz) {
            in 2400..2500 -> BAND_2G
            in 4900..5925 -> BAND_5G
            in 5926..7125 -> BAND_6G
            else -> UNKNOWN
        }
    }
}
