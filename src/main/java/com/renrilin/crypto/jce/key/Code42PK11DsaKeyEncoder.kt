/*
 * Gives access to the DSA parameters and private value x of a key exported by the base encoder;
 * each is read lazily on first use, triggering the export.
 */
package com.renrilin.crypto.jce.key

import com.renrilin.crypto.jce.ICode42CryptoFipsInternal
import java.math.BigInteger
import java.security.Provider
import java.security.interfaces.DSAParams
import java.security.interfaces.DSAPrivateKey
import javax.crypto.Cipher

class Code42PK11DsaKeyEncoder(
    keyToExport: DSAPrivateKey,
    crypto: ICode42CryptoFipsInternal,
    jssProvider: Provider,
) : Code42PK11KeyEncoder<DSAPrivateKey>(keyToExport, crypto, jssProvider, Cipher.PRIVATE_KEY) {
    val params: DSAParams by lazy { exportedKey.params }
    val x: BigInteger by lazy { exportedKey.x }
}
