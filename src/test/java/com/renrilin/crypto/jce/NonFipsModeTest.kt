/*
 * Checks that NON_FIPS mode puts the non-FIPS delegate first and lets agency-data calls run.
 */
package com.renrilin.crypto.jce

import java.nio.file.Files
import java.security.KeyStore
import java.security.Security
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test

class NonFipsModeTest {
    companion object {
        lateinit var crypto: CryptoFips

        @JvmStatic
        @BeforeAll
        fun setUp() {
            crypto = CryptoFips(SecurityMode.NON_FIPS, Files.createTempDirectory("nssdb").toString())
        }
    }

    @Test
    fun `JDK algorithms are served by Code42NonFips in front of the FIPS providers`() {
        assertEquals(listOf("Code42NonFips", "Code42FipsCompat", "BCFIPS"), Security.getProviders().map { it.name }.take(3))
        // JKS comes from the delegate rather than from SUN, because the constructor removed the
        // JDK providers.
        assertEquals("Code42NonFips", KeyStore.getInstance("JKS").provider.name)
    }

    @Test
    fun `the agency data chokepoint runs the block`() {
        // Inside the block the JDK providers lead the list, with SUN first.
        assertEquals("SUN", crypto.withNonFipsProvidersOnAgencyData { Security.getProviders().first().name })
    }
}
