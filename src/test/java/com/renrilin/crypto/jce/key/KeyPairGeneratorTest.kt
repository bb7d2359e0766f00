/*
 * Checks the compat provider's key pair generators: default sizes, the three ways to name a curve,
 * refusal of curves and sizes outside FIPS, and PKCS#8 export of a token key that the JDK can
 * parse.
 */
package com.renrilin.crypto.jce.key

import com.renrilin.crypto.BadKeySizeException
import com.renrilin.crypto.jce.Code42UnsupportedAlgorithmException
import com.renrilin.crypto.jce.CryptoFips
import com.renrilin.crypto.jce.SecurityMode
import java.nio.file.Files
import java.security.AlgorithmParameters
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.interfaces.ECPublicKey
import java.security.interfaces.RSAPrivateCrtKey
import java.security.interfaces.RSAPublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECParameterSpec
import java.security.spec.PKCS8EncodedKeySpec
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test

class KeyPairGeneratorTest {
    companion object {
        lateinit var crypto: CryptoFips

        @JvmStatic
        @BeforeAll
        fun setUp() {
            crypto = CryptoFips(SecurityMode.FIPS, Files.createTempDirectory("nssdb").toString())
        }
    }

    /**
     * The lookup names no provider, so each test also shows that the compat provider wins the
     * default order.
     */
    private fun generate(algorithm: String, init: KeyPairGenerator.() -> Unit = {}): KeyPair {
        val generator = KeyPairGenerator.getInstance(algorithm)
        generator.init()
        val keyPair = generator.generateKeyPair()
        // Read after generation because a JCA KeyPairGenerator may settle on its provider only
        // once it is used.
        assertEquals("Code42FipsCompat", generator.provider.name)
        return keyPair
    }

    @Test
    fun `uninitialised generators use the default size`() {
        // Without initialize, RSA yields a 2048-bit modulus and EC a 256-bit group order.
        assertEquals(2048, (generate("RSA").public as RSAPublicKey).modulus.bitLength())
        assertEquals(256, (generate("EC").public as ECPublicKey).params.order.bitLength())
    }

    @Test
    fun `EC curves are taken by name, by OID and by parameters`() {
        // By name: secp384r1 gives a 384-bit order.
        assertEquals(384, (generate("EC") { initialize(ECGenParameterSpec("secp384r1")) }.public as ECPublicKey).params.order.bitLength())
        // By OID: this string is one of the three the curve lookup knows, and it resolves to a
        // 521-bit order.
        assertEquals(521, (generate("EC") { initialize(ECGenParameterSpec("1.3.132.0.35")) }.public as ECPublicKey).params.order.bitLength())
        // By parameters: a full spec for secp256r1, which the lookup must match field by field.
        val p256 = AlgorithmParameters.getInstance("EC").apply { init(ECGenParameterSpec("secp256r1")) }
            .getParameterSpec(ECParameterSpec::class.java)
        assertEquals(256, (generate("EC") { initialize(p256) }.public as ECPublicKey).params.order.bitLength())
    }

    @Test
    fun `a curve or size that FIPS does not allow is refused`() {
        assertThrows(Code42UnsupportedAlgorithmException::class.java) {
            // secp256k1 is not among the accepted curves, so initialize already fails.
            KeyPairGenerator.getInstance("EC").initialize(ECGenParameterSpec("secp256k1"))
        }
        // The FIPS key check refuses 1024-bit RSA.
        assertThrows(BadKeySizeException::class.java) {
            // Named, as a generic lookup would fall through to the next provider that serves RSA.
            KeyPairGenerator.getInstance("RSA", "Code42FipsCompat").apply { initialize(1024) }.generateKeyPair()
        }
    }

    @Test
    fun `a generated private key exports as PKCS8 that the JDK reads back`() {
        val keyPair = generate("RSA")
        // The token key still reports PKCS#8, the format its encoder supplies.
        assertEquals("PKCS#8", keyPair.private.format)
        // The JDK's KeyFactory is reachable only inside withNonFipsProviders, because FIPS mode
        // removed it.
        val exported = crypto.withNonFipsProviders {
            KeyFactory.getInstance("RSA").generatePrivate(PKCS8EncodedKeySpec(keyPair.private.encoded))
        } as RSAPrivateCrtKey
        val public = keyPair.public as RSAPublicKey
        // A matching modulus and public exponent show that the export holds the same key.
        assertEquals(public.modulus, exported.modulus)
        assertEquals(public.publicExponent, exported.publicExponent)
    }
}
