/*
 * Checks the FIPS key rules: the algorithm and size lists, HMAC range edges, DESede sizes,
 * locale-independent name matching, and each key pair algorithm's Sun provider name.
 */
package com.renrilin.crypto.jce.key

import com.renrilin.crypto.BadKeySizeException
import com.renrilin.crypto.Code42CryptoException
import com.renrilin.crypto.jce.Code42UnsupportedAlgorithmException
import java.util.Locale
import javax.crypto.spec.SecretKeySpec
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test
import org.mozilla.jss.crypto.KeyPairAlgorithm

class KeyUtilsTest {
    @Test
    fun `an unlisted algorithm is unsupported whatever its size, a listed one needs a listed size`() {
        // ElGamal is refused as an algorithm before its size matters; RSA is refused at 1024 bits
        // and accepted at 3072.
        assertThrows(Code42UnsupportedAlgorithmException::class.java) { checkFipsApprovedKey(2048, "ElGamal") }
        assertThrows(BadKeySizeException::class.java) { checkFipsApprovedKey(1024, "RSA") }
        checkFipsApprovedKey(3072, "RSA")
    }

    @Test
    fun `HMAC ranges hold at both ends and fail just outside`() {
        // For HmacSHA384, 192 and 1024 bits both pass, and one bit beyond either end fails.
        checkFipsApprovedKey(192, "HmacSHA384")
        checkFipsApprovedKey(1024, "HmacSHA384")
        assertThrows(BadKeySizeException::class.java) { checkFipsApprovedKey(191, "HmacSHA384") }
        assertThrows(BadKeySizeException::class.java) { checkFipsApprovedKey(1025, "HmacSHA384") }
    }

    @Test
    fun `DESede keys measure 168, or 112 when the first and last keys match`() {
        // Twenty-four distinct bytes form three different 8-byte keys, which measure 168 bits.
        assertEquals(168, keySize(SecretKeySpec(ByteArray(24) { it.toByte() }, "DESede")))
        // The bytes repeat every 16, so bytes 16 to 23 equal bytes 0 to 7. The third key then
        // equals the first, which measures 112 bits, a size the check refuses.
        val twoKey = SecretKeySpec(ByteArray(24) { (it % 16).toByte() }, "DESede")
        assertEquals(112, keySize(twoKey))
        assertThrows(BadKeySizeException::class.java) { checkFipsApprovedKey(twoKey) }
        // keySize rejects a 16-byte DESede key outright.
        assertThrows(Code42CryptoException::class.java) { keySize(SecretKeySpec(ByteArray(16), "DESede")) }
    }

    @Test
    fun `algorithm names match whatever their case and the default locale`() {
        val locale = Locale.getDefault()
        try {
            Locale.setDefault(Locale.forLanguageTag("tr-TR"))
            checkFipsApprovedKey(168, "tripledes")
            checkFipsApprovedKey(256, "hmacsha1")
        } finally {
            Locale.setDefault(locale)
        }
    }

    @Test
    fun `each key pair algorithm names its Sun provider`() {
        assertEquals("SunRsaSign", KeyPairAlgorithm.RSA.sunJceName)
        assertEquals("SUN", KeyPairAlgorithm.DSA.sunJceName)
        assertEquals("SunEC", KeyPairAlgorithm.EC.sunJceName)
    }
}
