/*
 * Tests for the Stun binding-request builder and response parser, using messages built byte by
 * byte. The helpers write big-endian 16-bit fields, pad each attribute to a four-byte boundary,
 * and XOR addresses with the magic cookie followed by the transaction id, as RFC 5389 does. parse
 * must read all of this back and return null for input that is not a well-formed STUN message.
 */
package com.eldavo.app.net

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.ByteArrayOutputStream
import java.net.InetAddress

class StunTest {

    /**
     * The bytes 1 through 12 make the IPv6 XOR key differ at each position past the cookie.
     */
    private val txId = ByteArray(12) { (it + 1).toByte() }
    private val cookie = byteArrayOf(0x21, 0x12, 0xA4.toByte(), 0x42)

    /**
     * High byte first, as STUN's network byte order requires; higher bits of v are dropped.
     */
    private fun u16(v: Int) = byteArrayOf((v ushr 8).toByte(), v.toByte())

    private fun attr(type: Int, value: ByteArray): ByteArray {
        // Pads to the next multiple of four, so a 5-byte value gets 3 zero bytes, and a multiple
        // of four gets none.
        val pad = ByteArray((4 - value.size % 4) % 4)
        return u16(type) + u16(value.size) + value + pad
    }

    /** Address attribute value; with [xor] the port and address are encoded per RFC 5389. */
    private fun addr(ip: String, port: Int, xor: Boolean): ByteArray {
        val raw = InetAddress.getByName(ip).address
        // Family 1 means IPv4 and 2 means IPv6, chosen by the raw address length of 4 or 16 bytes.
        val family = if (raw.size == 4) 0x01 else 0x02
        // An IPv4 address uses only the first four key bytes, the cookie, while IPv6 uses all 16
        // bytes of cookie and transaction id.
        val key = cookie + txId
        val a = if (xor) ByteArray(raw.size) { (raw[it].toInt() xor key[it].toInt()).toByte() } else raw
        // 0x2112 is the cookie's top 16 bits, which is what the port is XORed with.
        val p = if (xor) port xor 0x2112 else port
        // The leading zero byte is the attribute's reserved byte before the family.
        return byteArrayOf(0, family.toByte()) + u16(p) + a
    }

    private fun message(type: Int, vararg attrs: ByteArray, magic: ByteArray = cookie): ByteArray {
        val body = ByteArrayOutputStream().apply { attrs.forEach { write(it) } }.toByteArray()
        // The header is 20 bytes: type, body length, cookie and transaction id, followed by the
        // padded attributes.
        return u16(type) + u16(body.size) + magic + txId + body
    }

    @Test
    fun bindingRequestLayout() {
        // A binding request is type 0x0001 with a zero body length.
        val expected = byteArrayOf(0x00, 0x01, 0x00, 0x00) + cookie + txId
        assertArrayEquals(expected, Stun.buildBindingRequest(txId))
    }

    @Test
    fun parsesSuccessResponseWithAllAddressAttributes() {
        // The padded SOFTWARE value also checks that parse skips padding before reading the
        // following attributes.
        val msg = message(
            0x0101,
            attr(0x8022, "srv-1".toByteArray()), // 5 bytes, padded to 8
            attr(0x0020, addr("203.0.113.5", 54321, xor = true)),
            attr(0x0001, addr("198.51.100.7", 3478, xor = false)),
            attr(0x802C, addr("192.0.2.9", 3479, xor = false)),
        )
        val r = Stun.parse(msg, msg.size)!!
        assertEquals(0x0101, r.type)
        assertArrayEquals(txId, r.transactionId)
        assertEquals("srv-1", r.software)
        assertEquals(StunMapped(InetAddress.getByName("203.0.113.5"), 54321), r.xorMappedAddress)
        assertEquals(StunMapped(InetAddress.getByName("198.51.100.7"), 3478), r.mappedAddress)
        assertEquals(StunMapped(InetAddress.getByName("192.0.2.9"), 3479), r.otherAddress)
        // bestMapping returns the very XOR-mapped instance when one is present.
        assertSame(r.xorMappedAddress, r.bestMapping)
    }

    @Test
    fun parsesXorMappedIpv6AndFallsBackToMapped() {
        val v6 = message(0x0101, attr(0x0020, addr("2001:db8::1234:5678", 3478, xor = true)))
        val m = Stun.parse(v6, v6.size)!!.xorMappedAddress!!
        assertTrue(m.isIpv6())
        assertEquals(InetAddress.getByName("2001:db8::1234:5678"), m.address)
        assertEquals(3478, m.port)

        val onlyMapped = message(0x0101, attr(0x0001, addr("198.51.100.7", 4000, xor = false)))
        val r = Stun.parse(onlyMapped, onlyMapped.size)!!
        assertNull(r.xorMappedAddress)
        // With no XOR-mapped attribute, bestMapping falls back to the plain mapped address.
        assertEquals(StunMapped(InetAddress.getByName("198.51.100.7"), 4000), r.bestMapping)
    }

    @Test
    fun rejectsNonStunData() {
        val wrongCookie = message(0x0101, magic = byteArrayOf(1, 2, 3, 4))
        assertNull(Stun.parse(wrongCookie, wrongCookie.size))
        val ok = message(0x0101)
        // 19 bytes is one short of the 20-byte header.
        assertNull(Stun.parse(ok, 19))
        // The declared length runs one byte past the end of the array.
        assertNull(Stun.parse(ok, ok.size + 1))
        // The header claims 8 bytes of attributes that are not there.
        val lengthPastData = ok.copyOf().also { it[3] = 8 }
        assertNull(Stun.parse(lengthPastData, lengthPastData.size))
        // 0x41 sets the two top bits of the type, which STUN requires to be zero.
        val topBits = ok.copyOf().also { it[0] = 0x41 }
        assertNull(Stun.parse(topBits, topBits.size))
    }
}
