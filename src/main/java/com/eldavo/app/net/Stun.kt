package com.eldavo.app.net

import java.net.InetAddress
import java.security.SecureRandom

/**
 * STUN（RFC 5389）Binding 报文的构造与解析。
 *
 * 报文头 20 字节：类型(2) 长度(2) magic cookie 0x2112A442(4) 事务 ID(12)，其后是 4 字节对齐的属性。
 */
object Stun {
    private const val MAGIC_COOKIE = 0x2112A442
    private const val BINDING_REQUEST = 0x0001
    private const val ATTR_MAPPED_ADDRESS = 0x0001
    private const val ATTR_XOR_MAPPED_ADDRESS = 0x0020
    private const val ATTR_SOFTWARE = 0x8022
    private const val ATTR_OTHER_ADDRESS = 0x802C
    private const val HEADER_SIZE = 20

    private val random = SecureRandom()

    fun newTransactionId(): ByteArray = ByteArray(12).also { random.nextBytes(it) }

    /** 不带属性的 Binding Request。 */
    fun buildBindingRequest(transactionId: ByteArray): ByteArray {
        val msg = ByteArray(HEADER_SIZE)
        putShort(msg, 0, BINDING_REQUEST)
        putShort(msg, 2, 0)
        putInt(msg, 4, MAGIC_COOKIE)
        transactionId.copyInto(msg, 8, 0, 12)
        return msg
    }

    /**
     * Reads the first [length] bytes of [data] as a STUN message. Anything that is not STUN (too
     * short, top two bits set, wrong cookie, length past the data) gives null. An attribute that
     * runs past the message ends the attribute list.
     */
    fun parse(data: ByteArray, length: Int): StunResponse? {
        if (length < HEADER_SIZE || length > data.size) return null
        val type = getShort(data, 0)
        if (type and 0xC000 != 0) return null
        if (getInt(data, 4) != MAGIC_COOKIE) return null
        val end = HEADER_SIZE + getShort(data, 2)
        if (end > length) return null
        val txId = data.copyOfRange(8, HEADER_SIZE)

        var mapped: StunMapped? = null
        var xorMapped: StunMapped? = null
        var other: StunMapped? = null
        var software: String? = null
        var pos = HEADER_SIZE
        while (pos + 4 <= end) {
            val attrType = getShort(data, pos)
            val attrLen = getShort(data, pos + 2)
            val value = pos + 4
            if (value + attrLen > end) break
            when (attrType) {
                ATTR_MAPPED_ADDRESS -> mapped = readAddress(data, value, attrLen, null)
                ATTR_XOR_MAPPED_ADDRESS -> xorMapped = readAddress(data, value, attrLen, txId)
                ATTR_OTHER_ADDRESS -> other = readAddress(data, value, attrLen, null)
                ATTR_SOFTWARE -> software = String(data, value, attrLen, Charsets.UTF_8)
            }
            // Attribute values are padded to a multiple of 4 bytes.
            pos = value + (attrLen + 3) / 4 * 4
        }
        return StunResponse(type, txId, mapped, xorMapped, other, software)
    }

    /**
     * Address attribute: reserved(1) family(1) port(2) address(4 or 16). With [xorTxId] the port is
     * XORed with the cookie's top 16 bits and the address with cookie + transaction id.
     */
    private fun readAddress(data: ByteArray, at: Int, len: Int, xorTxId: ByteArray?): StunMapped? {
        val addrLen = when (data[at + 1].toInt()) {
            0x01 -> 4
            0x02 -> 16
            else -> return null
        }
        if (len < 4 + addrLen) return null
        var port = getShort(data, at + 2)
        val addr = data.copyOfRange(at + 4, at + 4 + addrLen)
        if (xorTxId != null) {
            port = port xor (MAGIC_COOKIE ushr 16)
            val key = ByteArray(16)
            putInt(key, 0, MAGIC_COOKIE)
            xorTxId.copyInto(key, 4)
            for (i in addr.indices) addr[i] = (addr[i].toInt() xor key[i].toInt()).toByte()
        }
        return StunMapped(InetAddress.getByAddress(addr), port)
    }

    private fun getShort(b: ByteArray, at: Int): Int =
        ((b[at].toInt() and 0xFF) shl 8) or (b[at + 1].toInt() and 0xFF)

    private fun getInt(b: ByteArray, at: Int): Int =
        (getShort(b, at) shl 16) or getShort(b, at + 2)

    private fun putShort(b: ByteArray, at: Int, v: Int) {
        b[at] = (v ushr 8).toByte(); b[at + 1] = v.toByte()
    }

    private fun putInt(b: ByteArray, at: Int, v: Int) {
        putShort(b, at, v ushr 16); putShort(b, at + 2, v)
    }
}
