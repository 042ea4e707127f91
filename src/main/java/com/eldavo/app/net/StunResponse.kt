/*
 * Holds the fields of a parsed STUN reply and prefers the XOR-mapped address over the plain mapped
 * one.
 */
package com.eldavo.app.net

data class StunResponse(
    val type: Int,
    val transactionId: ByteArray,
    val mappedAddress: StunMapped?,
    val xorMappedAddress: StunMapped?,
    val otherAddress: StunMapped?,
    val software: String?,
) {
    /** 映射地址优先级：XOR-MAPPED > MAPPED。 */
    val bestMapping: StunMapped? get() = xorMappedAddress ?: mappedAddress
}
