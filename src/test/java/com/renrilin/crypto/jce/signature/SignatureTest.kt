/*
 * Checks that signatures resolve to the compat provider and work with keys generated on the token
 * and with software keys from BC-FIPS. Also checks that a short RSA public key is refused and that
 * support is judged only for an actual key.
 */
package com.renrilin.crypto.jce.signature

import com.renrilin.crypto.BadKeySizeException
import com.renrilin.crypto.jce.CryptoFips
import com.renrilin.crypto.jce.SecurityMode
import java.nio.file.Files
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.Security
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test

class SignatureTest {
    companion object {
        @JvmStatic
        @BeforeAll
        fun setUp() {
            CryptoFips(SecurityMode.FIPS, Files.createTempDirectory("nssdb").toString())
        }
    }

    private val data = "signed text".toByteArray()

    /**
     * Signs with the private key and verifies with the public key, each through a default lookup.
     */
    private fun assertSignsAndVerifies(algorithm: String, keyPair: KeyPair) {
        val signer = Signature.getInstance(algorithm).apply { initSign(keyPair.private) }
        signer.update(data)
        val signature = signer.sign()
        // Read after signing because the JCA may choose a Signature's provider only when it is
        // initialised with a key.
        assertEquals("Code42FipsCompat", signer.provider.name)
        val verifier = Signature.getInstance(algorithm).apply { initVerify(keyPair.public) }
        verifier.update(data)
        assertTrue(verifier.verify(signature))
    }

    @Test
    fun `keys generated on the token sign and verify`() {
        // The default generators resolve to the compat provider, so these keys live on the token.
        assertSignsAndVerifies("SHA256withRSA", KeyPairGenerator.getInstance("RSA").generateKeyPair())
        assertSignsAndVerifies("SHA256withECDSA", KeyPairGenerator.getInstance("EC").generateKeyPair())
    }

    @Test
    fun `software keys are imported to sign`() {
        // BCFIPS is named to get software keys, which the compat signature has to import before it
        // can sign.
        val rsa = KeyPairGenerator.getInstance("RSA", "BCFIPS").apply { initialize(2048) }
        assertSignsAndVerifies("SHA256withRSA", rsa.generateKeyPair())
        val ec = KeyPairGenerator.getInstance("EC", "BCFIPS").apply { initialize(ECGenParameterSpec("secp384r1")) }
        assertSignsAndVerifies("SHA256withECDSA", ec.generateKeyPair())
    }

    @Test
    fun `a public key of a size FIPS does not allow is refused`() {
        // JSS is asked directly, because the compat generator would refuse 1024 bits.
        val shortKey = KeyPairGenerator.getInstance("RSA", "Mozilla-JSS").apply { initialize(1024) }.generateKeyPair().public
        // Named, as a generic lookup would fall through to BCFIPS, which verifies with legacy sizes.
        val verifier = Signature.getInstance("SHA256withRSA", "Code42FipsCompat")
        assertThrows(BadKeySizeException::class.java) { verifier.initVerify(shortKey) }
    }

    @Test
    fun `support is only judged for a key`() {
        val service = Security.getProvider("Code42FipsCompat").getService("Signature", "SHA256withRSA")
        // Without a key, supportsParameter rejects the call instead of giving an answer.
        assertThrows(IllegalArgumentException::class.java) { service.supportsParameter(null) }
    }
}
