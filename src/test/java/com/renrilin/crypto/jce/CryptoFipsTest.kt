/*
 * Checks the FIPS-mode provider order, and that temporary swaps nest and restore the list even
 * after exceptions or from many threads. Also checks that the validator and the agency-data entry
 * point refuse what FIPS forbids.
 */
package com.renrilin.crypto.jce

import com.renrilin.crypto.Code42CryptoInvalidStateException
import com.renrilin.crypto.jce.setup.RuntimeConfigurationValidator
import java.nio.file.Files
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.Security
import kotlin.concurrent.thread
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test

class CryptoFipsTest {
    companion object {
        lateinit var crypto: CryptoFips

        @JvmStatic
        @BeforeAll
        fun setUp() {
            // One instance serves the whole class; it rewrites the JVM-wide provider list, which
            // then holds for every test here.
            crypto = CryptoFips(SecurityMode.FIPS, Files.createTempDirectory("nssdb").toString())
        }
    }

    private fun providerNames() = Security.getProviders().map { it.name }

    @Test
    fun `FIPS mode installs the FIPS providers and no JDK algorithm`() {
        assertEquals(listOf("Code42FipsCompat", "BCFIPS"), providerNames().take(2))
        // JKS is served only by JDK providers, and FIPS mode removed them.
        assertThrows(KeyStoreException::class.java) { KeyStore.getInstance("JKS") }
    }

    @Test
    fun `the JDK providers come first inside withNonFipsProviders, nested too, and leave afterwards`() {
        val before = providerNames()
        // The exception escapes both blocks, which checks that the finally clauses restore the
        // order and clear the nesting flag.
        assertThrows(IllegalStateException::class.java) {
            crypto.withNonFipsProviders {
                crypto.withNonFipsProviders { assertEquals("SUN", providerNames().first()) }
                assertEquals("SUN", providerNames().first())
                throw IllegalStateException()
            }
        }
        assertEquals(before, providerNames())
        // Inside onlyJssProvider the list is JSS alone; afterwards the saved list must return.
        assertEquals(listOf("Mozilla-JSS"), crypto.onlyJssProvider { providerNames() })
        assertEquals(before, providerNames())
    }

    @Test
    fun `calls from several threads do not interleave`() {
        val before = providerNames()
        (1..8).map { i ->
            thread { repeat(50) { if (i % 2 == 0) crypto.withNonFipsProviders { } else crypto.onlyJssProvider { } } }
        }.forEach { it.join() }
        assertEquals(before, providerNames())
    }

    @Test
    fun `the validator refuses inside the fallback and skips CUSTOM`() {
        // Inside the fallback the FIPS check must fail, while CUSTOM skips validation and so
        // passes.
        crypto.withNonFipsProviders {
            val e = assertThrows(Code42CryptoInvalidStateException::class.java) {
                RuntimeConfigurationValidator().confirmModeConfiguration(SecurityMode.FIPS, crypto)
            }
            assertTrue(e.message!!.contains("Are you possibly inside the crypto fallback?"))
            RuntimeConfigurationValidator().confirmModeConfiguration(SecurityMode.CUSTOM, crypto)
        }
    }

    @Test
    fun `the agency data chokepoint refuses in FIPS mode`() {
        // FIPS mode forbids non-FIPS algorithms on agency data.
        assertThrows(Code42InvalidModeException::class.java) { crypto.withNonFipsProvidersOnAgencyData { } }
    }
}
