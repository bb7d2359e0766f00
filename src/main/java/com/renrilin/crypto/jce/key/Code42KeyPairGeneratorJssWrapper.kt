/*
 * Adapts a JSS key-pair generator to the JCA KeyPairGeneratorSpi contract, so keys are made on the
 * JSS side while callers use standard JCA calls. Either initialize overload records a key size and
 * forwards setup to the wrapped generator; when none was recorded, generateKeyPair picks a default
 * per algorithm first. Every pair passes checkFipsApprovedKey before generation, and its private
 * key is handed back wrapped with an encoder factory tied to the same crypto and JSS provider. The
 * nested service builds one generator per request, all sharing the service's curve lookup.
 */
package com.renrilin.crypto.jce.key

import com.renrilin.crypto.Code42CryptoException
import com.renrilin.crypto.jce.Code42UnsupportedAlgorithmException
import com.renrilin.crypto.jce.ICode42CryptoFipsInternal
import com.renrilin.crypto.jce.ec.EcCurveLookup
import com.renrilin.crypto.wrapSecurityExceptions
import java.security.InvalidAlgorithmParameterException
import java.security.KeyPair
import java.security.KeyPairGeneratorSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECParameterSpec
import org.mozilla.jss.crypto.KeyPairAlgorithm
import org.mozilla.jss.crypto.KeyPairGenerator
import org.mozilla.jss.crypto.PrivateKey as JssPrivateKey

class Code42KeyPairGeneratorJssWrapper private constructor(
    private val algorithm: KeyPairAlgorithm,
    crypto: ICode42CryptoFipsInternal,
    jssProvider: Provider,
    private val ecCurveLookup: EcCurveLookup,
) : KeyPairGeneratorSpi() {
    /**
     * Stays null until an initialize call; generateKeyPair reads null as the cue to choose a
     * default size.
     */
    private var keySize: Int? = null
    private val wrappedKeyPairGenerator: KeyPairGenerator = wrapSecurityExceptions {
        crypto.generateJssKeyPairGenerator(algorithm)
    }
    private val keyEncoderFactory = Code42PK11KeyEncoderFactory(crypto, jssProvider)

    override fun initialize(keysize: Int, random: SecureRandom?) {
        this.keySize = keysize
        wrappedKeyPairGenerator.initialize(keysize, random)
    }

    // We'll be a bit more lax here and sniff out the keysize from the specification.
    // Then, if the algorithm is also valid, we'll use it to generate the key.
    override fun initialize(params: AlgorithmParameterSpec, random: SecureRandom) {
        // The ECParameterSpec lookup can yield null, which then falls to the else branch below and
        // fails as "Curve not supported: null".
        val curveName = when (params) {
            is ECParameterSpec -> ecParamSpecToCurveName(params)
            is ECGenParameterSpec -> ecGenSpecToCurveName(params)
            else -> throw InvalidAlgorithmParameterException("Unsupported algorithm spec. type=${params::class}")
        }

        // The size comes from the curve name, not from the spec, e.g.
        // ECGenParameterSpec("secp384r1") gives 384.
        this.keySize = when (curveName) {
            "secp256r1" -> 256
            "secp384r1" -> 384
            "secp521r1" -> 521
            else -> throw Code42UnsupportedAlgorithmException("Curve not supported: $curveName")
        }

        // Rebuilding the spec from the resolved name means an OID or explicit parameters reach JSS
        // only as a standard curve name.
        val paramsWithStdName = ECGenParameterSpec(curveName)
        wrappedKeyPairGenerator.initialize(paramsWithStdName)
    }

    private fun ecParamSpecToCurveName(params: ECParameterSpec): String? {
        return ecCurveLookup.curveName(params)
    }

    private fun ecGenSpecToCurveName(genSpec: ECGenParameterSpec): String {
        // An OID string is mapped to its curve name; any other name is passed through unchanged.
        return ecCurveLookup.oidToCurveName(genSpec.name) ?: genSpec.name
    }

    // Similarly, we should be lax with key size specifications and fall back to a default when none was given.
    override fun generateKeyPair(): KeyPair {
        // Without initialize, RSA gets 2048, DSA 1024 and EC 256; other algorithms throw.
        if (keySize == null) {
            this.keySize = when {
                algorithm == KeyPairAlgorithm.RSA -> 2048
                algorithm == KeyPairAlgorithm.DSA -> 1024
                algorithm == KeyPairAlgorithm.EC -> 256
                else -> throw Code42CryptoException("Unsupported or not FIPS-approved for algorithm $algorithm")
            }
            wrappedKeyPairGenerator.initialize(keySize!!)
        }
        // The FIPS check runs on every call, including sizes the caller chose.
        checkFipsApprovedKey(keySize!!, algorithm.name())
        val pk11KeyPair = wrappedKeyPairGenerator.genKeyPair()
        // The cast requires the JSS generator to return a JSS private key.
        val privateKey = pk11KeyPair.private as JssPrivateKey
        // The public key is returned as generated; only the private key is wrapped.
        return KeyPair(pk11KeyPair.public, wrapKeyWithEncoder(privateKey, keyEncoderFactory))
    }

    private fun KeyPairAlgorithm.name(): String = toString()

    class KeyPairGeneratorWrapperService(
        private val algorithm: KeyPairAlgorithm,
        provider: Provider,
        private val crypto: ICode42CryptoFipsInternal,
        private val jssProvider: Provider,
        aliases: MutableList<String>?,
        attributes: MutableMap<String, String>?,
    ) : Provider.Service(
        provider,
        "KeyPairGenerator",
        algorithm.toString(),
        Code42KeyPairGeneratorJssWrapper::class.simpleName,
        aliases,
        attributes,
    ) {
        // Created once per service and reused by every generator it builds.
        private val curveLookup = EcCurveLookup()

        override fun newInstance(constructorParameter: Any?): Any {
            // constructorParameter is ignored; each call yields a new generator.
            return Code42KeyPairGeneratorJssWrapper(algorithm, crypto, jssProvider, curveLookup)
        }
    }
}
