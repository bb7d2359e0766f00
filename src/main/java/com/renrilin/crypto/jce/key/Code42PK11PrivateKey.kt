/*
 * Presents a JSS private key as a JCA PrivateKey, forwarding algorithm, format and encoding to it.
 */
package com.renrilin.crypto.jce.key

import java.security.PrivateKey

abstract class Code42PK11PrivateKey protected constructor(
    val jssPrivateKey: PrivateKey,
) : PrivateKey {
    override fun getAlgorithm(): String? = jssPrivateKey.algorithm

    override fun getFormat(): String? = jssPrivateKey.format

    override fun getEncoded(): ByteArray? = jssPrivateKey.encoded
}
