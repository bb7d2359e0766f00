/*
 * Gives access to the EC curve parameters and private scalar s of a key exported by the base
 * encoder; each is read lazily on first use, triggering the export.
 */
package com.renrilin.crypto.jce.key

import com.renrilin.crypto.jce.ICode42CryptoFipsInternal
import java.math.BigInteger
import java.security.Provider
import java.security.interfaces.ECPrivateKey
import java.security.spec.ECParameterSpec
import javax.crypto.Cipher

class Code42PK11EcKeyEncoder(
    keyToExport: ECPrivateKey,
    crypto: ICode42CryptoFipsInternal,
    jssProvider: Provider,
) : Code42PK11KeyEncoder<ECPrivateKey>(keyToExport, crypto, jssProvider, Cipher.PRIVATE_KEY) {
    val params: ECParameterSpec by lazy { exportedKey.params }
    val s: BigInteger by lazy { exportedKey.s }
}
