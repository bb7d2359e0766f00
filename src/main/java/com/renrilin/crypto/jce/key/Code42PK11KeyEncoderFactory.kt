/*
 * Creates one encoder per key. All the encoders share a single crypto object and JSS provider, so
 * every key built on them exports through the same provider.
 */
package com.renrilin.crypto.jce.key

import com.renrilin.crypto.jce.ICode42CryptoFipsInternal
import java.security.PrivateKey
import java.security.Provider
import java.security.interfaces.DSAPrivateKey
import java.security.interfaces.ECPrivateKey

/**
 * Builds the encoders that export token keys through the JSS provider.
 */
class Code42PK11KeyEncoderFactory(
    private val crypto: ICode42CryptoFipsInternal,
    private val jssProvider: Provider,
) {
    /**
     * The RSA encoder takes any PrivateKey; the DSA and EC encoders need the typed key.
     */
    fun rsaEncoder(key: PrivateKey) = Code42PK11RsaKeyEncoder(key, crypto, jssProvider)

    fun dsaEncoder(key: DSAPrivateKey) = Code42PK11DsaKeyEncoder(key, crypto, jssProvider)

    fun ecEncoder(key: ECPrivateKey) = Code42PK11EcKeyEncoder(key, crypto, jssProvider)
}
