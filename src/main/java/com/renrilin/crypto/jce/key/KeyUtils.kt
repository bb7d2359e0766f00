/*
 * Checks keys against a fixed list of FIPS-approved algorithm and size pairs, and wraps JSS
 * private keys in type-specific Code42 key classes. The public checkFipsApprovedKey(Key) skips
 * keys that are already JSS or Code42 token types. For other keys, keySize derives a bit size from
 * the key's type: the RSA modulus, the DSA prime, the encoded length, or the DESede key layout.
 * The internal overload then looks up the upper-cased algorithm in the two allowlists and throws
 * for an unknown algorithm before it checks the size. A separate extension maps JSS key pair
 * algorithms to Sun provider names.
 */
package com.renrilin.crypto.jce.key

import com.renrilin.crypto.BadKeySizeException
import com.renrilin.crypto.Code42CryptoException
import com.renrilin.crypto.jce.Code42JceException
import com.renrilin.crypto.jce.Code42UnsupportedAlgorithmException
import com.renrilin.crypto.jce.JceProviderConstants
import java.security.Key
import java.security.PrivateKey
import java.security.interfaces.DSAPrivateKey
import java.security.interfaces.DSAPublicKey
import java.security.interfaces.ECPrivateKey
import java.security.interfaces.ECPublicKey
import java.security.interfaces.RSAKey
import java.security.interfaces.RSAPrivateKey
import java.security.interfaces.RSAPublicKey
import java.util.Locale
import javax.crypto.SecretKey
import org.mozilla.jss.crypto.KeyPairAlgorithm
import org.mozilla.jss.crypto.SecretKeyFacade
import org.mozilla.jss.pkcs11.PK11ECPublicKey

/**
 * Each algorithm maps to a fixed set of allowed bit sizes, keyed by upper-cased name. DESede and
 * its aliases allow only 168, so a 2-key 3DES key, which keySize reports as 112, is rejected.
 */
private val keySizeAllowlist =
    mapOf(
        "RSA" to listOf(2048, 3072, 4096),
        "DSA" to listOf(1024),
        "EC" to listOf(256, 384, 521),
        "AES" to listOf(128, 192, 256),
        "DESEDE" to listOf(168),
        "DES3" to listOf(168),
        "TRIPLEDES" to listOf(168),
    )

/**
 * HMAC keys accept any bit size inside an inclusive range rather than a fixed list.
 */
private val hmacKeySizeAllowlist =
    mapOf(
        "HMACSHA1" to 128..512,
        "HMACSHA256" to 128..512,
        "HMACSHA384" to 192..1024,
        "HMACSHA512" to 192..1024,
    )

internal fun checkFipsApprovedKey(keySize: Int, algorithm: String) {
    // Upper-casing with Locale.ROOT lets names like "DESede" or "HmacSHA256" match the allowlist
    // keys, whatever the default locale.
    val alg = algorithm.uppercase(Locale.ROOT)
    val allowedSizes = keySizeAllowlist[alg]
    val allowedHmacSizes = hmacKeySizeAllowlist[alg]

    if (allowedSizes == null && allowedHmacSizes == null) {
        throw Code42UnsupportedAlgorithmException(
            "Algorithm of provided key is not FIPS-approved. ${keyInfo(algorithm, keySize)}"
        )
    }

    // The fixed list decides when the algorithm has one; otherwise the HMAC range decides. For
    // example, a 32-byte HmacSHA256 key gives 256, which is inside 128..512, while an 8-byte key
    // gives 64 and is rejected.
    val keySizeAllowed = allowedSizes?.contains(keySize) ?: (allowedHmacSizes?.contains(keySize) ?: false)
    if (!keySizeAllowed) {
        throw BadKeySizeException("Key size of provided key is not FIPS-approved. ${keyInfo(algorithm ,keySize)}")
    }
}

internal fun keySize(key: Key): Int {
    // The branches are tested in order, so DESede and AES secret keys are sized before the generic
    // RAW branch can claim them.
    return when {
        key is RSAPublicKey -> key.modulus.bitLength()
        key is RSAPrivateKey -> key.modulus.bitLength()
        key is DSAPublicKey -> key.params.p.bitLength()
        key is DSAPrivateKey -> key.params.p.bitLength()
        key is ECPublicKey -> key.params.curve.a.bitLength()
        key is ECPrivateKey -> key.params.curve.a.bitLength()
        key is SecretKey && key.isDESede() -> key.desedeKeySize()
        // AES size is the raw key length in bits, so 16 bytes gives 128.
        key is SecretKey && key.algorithm == "AES" -> key.encoded.size * 8
        key is SecretKey && key.format == "RAW" -> key.encoded.size * 8 // For HMAC keys.
        else ->
            throw Code42CryptoException(
                "Unsupported key type (${key::class.java}) or algorithm (${key.algorithm})"
            )
    }
}

private fun Key.isDESede() = when (algorithm) {
    "DESede", "DES3", "TripleDES" -> true
    else -> false
}

private fun SecretKey.desedeKeySize(): Int {
    val encoded = encoded
    // Any length other than 24 bytes, such as a 16-byte encoding, is refused here rather than
    // sized.
    if (encoded.size != 24) {
        throw Code42CryptoException("Unsupported key size for DESede key")
    }

    // A DESede key is 24 bytes long and holds three 8-byte DES keys.
    // If the first and the last of them are identical, it is 2-key 3DES with a 112 bit size.
    // Otherwise it is 3-key 3DES with a 168 bit size.
    val firstEightBytes = encoded.copyOfRange(0, 8)
    val lastEightBytes = encoded.copyOfRange(16, 24)
    val is112Key = firstEightBytes.contentEquals(lastEightBytes)
    return if (is112Key) 112 else 168
}

fun checkFipsApprovedKey(key: Key) {
    // Keys already imported as JSS or Code42 token types return early, with no size computed and
    // no check made.
    if (isKeyAlreadyImported(key)) {
        return
    }
    checkFipsApprovedKey(keySize(key), key.algorithm)
}

/**
 * The error message lists both allowlists through their toString output, so callers see every
 * accepted pair.
 */
private fun keyInfo(algorithm: String, keySize: Int) = """
    ALG: $algorithm SIZE: $keySize 
    Supported algorithms and key sizes: 
    $keySizeAllowlist, 
    $hmacKeySizeAllowlist
    """.trimIndent()

private fun isKeyAlreadyImported(key: Key) =
    key is SecretKeyFacade || key is PK11ECPublicKey || key is Code42PK11PrivateKey

// Name of the Sun JCE provider that handles this key pair algorithm.
val KeyPairAlgorithm.sunJceName
    get() = when (this) {
        // Each supported algorithm picks a provider constant, and that constant's jceName is the
        // result; any other algorithm throws.
        KeyPairAlgorithm.RSA -> JceProviderConstants.SUN_RSA_SIGN
        KeyPairAlgorithm.DSA -> JceProviderConstants.SUN_BASE
        KeyPairAlgorithm.EC -> JceProviderConstants.SUN_EC
        else -> throw Code42JceException("Unexpected key pair algorithm: $this")
    }.jceName

/**
 * Each branch pairs the key with the encoder the factory builds for that key type, and returns it
 * as the common Code42PK11PrivateKey type.
 */
internal fun wrapKeyWithEncoder(
    jssKey: PrivateKey,
    encoderFactory: Code42PK11KeyEncoderFactory,
): Code42PK11PrivateKey = when (jssKey) {
    // JSS's RSA token key implements RSAKey but not RSAPrivateKey.
    is RSAKey -> Code42PK11RsaPrivateKeyWithEncoder(jssKey, encoderFactory.rsaEncoder(jssKey))
    is DSAPrivateKey -> Code42PK11DsaPrivateKeyWithEncoder(jssKey, encoderFactory.dsaEncoder(jssKey))
    is ECPrivateKey -> Code42PK11EcPrivateKeyWithEncoder(jssKey, encoderFactory.ecEncoder(jssKey))
    else -> throw Code42UnsupportedAlgorithmException("Cannot wrap unsupported private key type: ${jssKey::class}")
}

/**
 * The extractable key is cast to the same interface as jssKey, so a mismatched pair, such as an
 * RSA token key with an EC extractable key, throws ClassCastException.
 */
internal fun wrapKeyWithExtractableKey(
    jssKey: PrivateKey,
    extractableKey: PrivateKey,
): Code42PK11PrivateKey = when (jssKey) {
    is RSAPrivateKey -> Code42PK11DualRsaPrivateKey(jssKey, extractableKey as RSAPrivateKey)
    is DSAPrivateKey -> Code42PK11DualDsaPrivateKey(jssKey, extractableKey as DSAPrivateKey)
    is ECPrivateKey -> Code42PK11DualEcPrivateKey(jssKey, extractableKey as ECPrivateKey)
    else -> throw Code42UnsupportedAlgorithmException("Cannot wrap unsupported private key type: ${jssKey::class}")
}
