package com.renrilin.crypto.jce.keystore

import com.renrilin.crypto.jce.CryptoFips
import com.renrilin.crypto.jce.SecurityMode
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.nio.file.Files
import java.security.KeyStore
import javax.crypto.spec.SecretKeySpec
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test

class KeyStoreTest {
    companion object {
        @JvmStatic
        @BeforeAll
        fun setUp() {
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
        store.load(null, null)
        store.setEntry("aes", KeyStore.SecretKeyEntry(key), protection)
        val bytes = ByteArrayOutputStream().also { store.store(it, password) }.toByteArray()

        val loaded = KeyStore.getInstance("PKCS12").apply { load(ByteArrayInputStream(bytes), password) }
        val entry = loaded.getEntry("aes", protection) as KeyStore.SecretKeyEntry
        assertArrayEquals(key.encoded, entry.secretKey.encoded)
    }
}
