/*
 * The single entry point through which code reaches the non-FIPS providers for agency data.
 */
package com.renrilin.crypto.jce

interface ICode42CryptoFallback {
    /**
     * Runs the block with non-FIPS providers, when the mode allows them on agency data.
     */
    fun <T> withNonFipsProvidersOnAgencyData(block: () -> T): T
}
