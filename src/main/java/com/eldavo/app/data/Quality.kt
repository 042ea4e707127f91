package com.eldavo.app.data

/** 体验等级，从好到差。 */
enum class Quality { GREAT, GOOD, FAIR, POOR, BAD }
