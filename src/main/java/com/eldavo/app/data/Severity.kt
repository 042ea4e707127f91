package com.eldavo.app.data

/** 严重度，rank 越小越严重。 */
enum class Severity(val rank: Int) { BAD(0), WARN(1), INFO(2), GOOD(3) }
