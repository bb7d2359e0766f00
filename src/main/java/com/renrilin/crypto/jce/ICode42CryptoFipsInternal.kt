/*
 * Gives the provider wrappers what they need from CryptoFips: temporary provider swaps, import of
 * keys into JSS, the FIPS key check, and key pair generators on the token.
 */
package com.renrilin.crypto.jce

import java.security.PrivateKey
import java.security.PublicKey
import javax.crypto.SecretKey
import org.mozilla.jss.crypto.KeyPairAlgorithm
import org.mozilla.jss.crypto.KeyPairGenerator

interface ICode42CryptoFipsInternal {
    fun <T> withNonFipsProviders(block: () -> T): T

    /**
     * Runs the block with JSS as the only installed provider, restoring the list afterwards.
     */
    fun <T> onlyJssProvider(block: () -> T): T

    /** Gives a copy of the key that the JSS Cipher accepts. */
    fun importSymmetricKey(key: SecretKey): SecretKey

    fun <T : PrivateKey> importPrivateKey(key: PrivateKey): T

    /** Throws when the key is not FIPS-approved. */
    fun isFipsApprovedPublicKey(key: PublicKey)

    fun generateJssKeyPairGenerator(algorithm: KeyPairAlgorithm): KeyPairGenerator
}
