/*
 * Three key types wrap a token key and answer every query from a single encoder per key. The base
 * class gets the encoding and format from that encoder, and each subclass keeps the typed encoder
 * to read its components.
 */
package com.renrilin.crypto.jce.key

import java.math.BigInteger
import java.security.PrivateKey
import java.security.interfaces.DSAParams
import java.security.interfaces.DSAPrivateKey
import java.security.interfaces.ECPrivateKey
import java.security.interfaces.RSAPrivateKey
import java.security.spec.ECParameterSpec

/**
 * Token private keys whose components and encoding come from their encoder, so that they export as
 * PKCS#8.
 */
abstract class Code42PK11PrivateKeyWithEncoder(
    jssKey: PrivateKey,
    private val encoder: Code42PK11KeyEncoder<*>,
) : Code42PK11PrivateKey(jssKey) {
    /**
     * The encoder is asked on every call; nothing is cached here.
     */
    override fun getEncoded(): ByteArray = encoder.encodeKey()

    override fun getFormat(): String = encoder.format()
}

/**
 * The same encoder goes both to the base and to this field, so the bytes and the components always
 * come from one source.
 */
class Code42PK11RsaPrivateKeyWithEncoder(
    jssKey: PrivateKey,
    private val encoder: Code42PK11RsaKeyEncoder,
) : Code42PK11PrivateKeyWithEncoder(jssKey, encoder), RSAPrivateKey {
    override fun getModulus(): BigInteger = encoder.modulus

    override fun getPrivateExponent(): BigInteger = encoder.privateExponent
}

class Code42PK11DsaPrivateKeyWithEncoder(
    jssKey: DSAPrivateKey,
    private val encoder: Code42PK11DsaKeyEncoder,
) : Code42PK11PrivateKeyWithEncoder(jssKey, encoder), DSAPrivateKey {
    override fun getParams(): DSAParams = encoder.params

    override fun getX(): BigInteger = encoder.x
}

class Code42PK11EcPrivateKeyWithEncoder(
    jssKey: ECPrivateKey,
    private val encoder: Code42PK11EcKeyEncoder,
) : Code42PK11PrivateKeyWithEncoder(jssKey, encoder), ECPrivateKey {
    override fun getParams(): ECParameterSpec = encoder.params

    override fun getS(): BigInteger = encoder.s
}
