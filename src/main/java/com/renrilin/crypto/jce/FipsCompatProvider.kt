/*
 * Registers wrapper services on one provider: key pair generators for RSA, EC and DSA, six
 * signatures pairing SHA-256, SHA-384 or SHA-512 with RSA or ECDSA, and a PKCS12 keystore.
 */
package com.renrilin.crypto.jce

import com.renrilin.crypto.jce.key.Code42KeyPairGeneratorJssWrapper.KeyPairGeneratorWrapperService
import com.renrilin.crypto.jce.keystore.Code42KeyStoreWrapper.KeyStoreWrapperService
import com.renrilin.crypto.jce.signature.Code42SignatureJssWrapper.SignatureWrapperService
import java.security.Provider
import org.mozilla.jss.crypto.KeyPairAlgorithm

/**
 * Serves key pairs generated on the token, signatures through JSS, and keystores that run with the
 * JDK's own providers.
 */
class FipsCompatProvider(
    crypto: ICode42CryptoFipsInternal,
    jssProvider: Provider,
) : Provider(JceProviderConstants.CODE42.jceName, "1.0", "Code42 FIPS-compatible wrappers of JSS") {
    init {
        listOf(KeyPairAlgorithm.RSA, KeyPairAlgorithm.EC, KeyPairAlgorithm.DSA).forEach {
            // Each generator service gets the crypto object and the JSS provider, so the wrapper
            // can reach the token.
            putService(KeyPairGeneratorWrapperService(it, this, crypto, jssProvider, null, null))
        }
        listOf("RSA", "ECDSA").forEach { key ->
            listOf("SHA256", "SHA384", "SHA512").forEach { digest ->
                putService(SignatureWrapperService(this, crypto, jssProvider, "${digest}with$key", emptyList(), null))
            }
        }
        // The keystore service gets the crypto object through a lambda, not directly.
        putService(KeyStoreWrapperService("PKCS12", this, { crypto }, null, null))
    }
}
