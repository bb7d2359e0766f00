/*
 * Checks that PKCS12 keystores in FIPS mode come from the compat provider. They must keep a secret
 * key across store and load, and return a trusted certificate entry without a protection
 * parameter.
 */
package com.renrilin.crypto.jce.keystore

import com.renrilin.crypto.jce.CryptoFips
import com.renrilin.crypto.jce.SecurityMode
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.nio.file.Files
import java.security.KeyStore
import java.security.cert.CertificateFactory
import javax.crypto.spec.SecretKeySpec
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test

class KeyStoreTest {
    companion object {
        @JvmStatic
        @BeforeAll
        fun setUp() {
            // The instance itself is dropped; only its JVM-wide provider changes matter here.
            CryptoFips(SecurityMode.FIPS, Files.createTempDirectory("nssdb").toString())
        }
    }

    @Test
    fun `a PKCS12 store keeps an entry through store and load`() {
        val password = "changeit".toCharArray()
        val protection = KeyStore.PasswordProtection(password)
        val key = SecretKeySpec(ByteArray(32) { it.toByte() }, "AES")
        val store = KeyStore.getInstance("PKCS12")
        assertEquals("Code42FipsCompat", store.provider.name)
        // Loading from null creates an empty store.
        store.load(null, null)
        store.setEntry("aes", KeyStore.SecretKeyEntry(key), protection)
        // The store is written with the same password that protects the entry.
        val bytes = ByteArrayOutputStream().also { store.store(it, password) }.toByteArray()

        // A fresh instance, found again through the default provider order, reads the bytes back.
        val loaded = KeyStore.getInstance("PKCS12").apply { load(ByteArrayInputStream(bytes), password) }
        val entry = loaded.getEntry("aes", protection) as KeyStore.SecretKeyEntry
        // The key bytes must survive unchanged.
        assertArrayEquals(key.encoded, entry.secretKey.encoded)
    }

    @Test
    fun `a trusted certificate entry is read without a protection parameter`() {
        // A fixed PEM certificate, used only as entry data.
        val pem = """
            -----BEGIN CERTIFICATE-----
            MIIBfDCCASGgAwIBAgIUXaNUViFeYDHywQqUYYUtvwcotAMwCgYIKoZIzj0EAwIw
            EjEQMA4GA1UEAwwHdHJ1c3RlZDAgFw0yNjEyMTUxOTA2NTRaGA8yMTI2MTEyMTE5
            MDY1NFowEjEQMA4GA1UEAwwHdHJ1c3RlZDBZMBMGByqGSM49AgEGCCqGSM49AwEH
            A0IABBPWnulMHwVi3hPEuVQavhjlkMxYaO1pJ2CUFtCwrcaHj0639OqzkcHJx5j/
            qLQzTArwtjoo9YA15ev7J7PNKp6jUzBRMB0GA1UdDgQWBBRUcA7fKYzULtOB+V/4
            rHBBKCvpHzAfBgNVHSMEGDAWgBRUcA7fKYzULtOB+V/4rHBBKCvpHzAPBgNVHRMB
            Af8EBTADAQH/MAoGCCqGSM49BAMCA0kAMEYCIQDYobphq+QgbY/YZjvgOoRGgYUB
            b0ZjZ3XzgsZKBDuK7gIhAKsitifC/lW8LGxsoOoMISvYITFaIwhJy4/KmvxOBxeZ
            -----END CERTIFICATE-----
        """.trimIndent()
        val cert = CertificateFactory.getInstance("X.509").generateCertificate(pem.byteInputStream())
        val store = KeyStore.getInstance("PKCS12").apply { load(null, null) }
        store.setCertificateEntry("ca", cert)
        // KeyStore allows a null protection parameter for trusted certificate entries, and this
        // call exercises that.
        val entry = store.getEntry("ca", null)
        assertTrue(entry is KeyStore.TrustedCertificateEntry)
        // The stored certificate must come back equal.
        assertEquals(cert, (entry as KeyStore.TrustedCertificateEntry).trustedCertificate)
    }
}
