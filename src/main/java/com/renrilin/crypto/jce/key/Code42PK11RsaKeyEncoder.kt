/*
 * Gives the private exponent and modulus of an RSA key exported by the base encoder, read lazily
 * on first use; the export is expected to yield an RSAPrivateKey.
 */
package com.renrilin.crypto.jce.key

import com.renrilin.crypto.jce.ICode42CryptoFipsInternal
import java.math.BigInteger
import java.security.PrivateKey
import java.security.Provider
import java.security.interfaces.RSAPrivateKey
import javax.crypto.Cipher

class Code42PK11RsaKeyEncoder(
    keyToExport: PrivateKey,
    crypto: ICode42CryptoFipsInternal,
    jssProvider: Provider,
) : Code42PK11KeyEncoder<RSAPrivateKey>(keyToExport, crypto, jssProvider, Cipher.PRIVATE_KEY) {
    val privateExponent: BigInteger by lazy { exportedKey.privateExponent }
    val modulus: BigInteger by lazy { exportedKey.modulus }
}
