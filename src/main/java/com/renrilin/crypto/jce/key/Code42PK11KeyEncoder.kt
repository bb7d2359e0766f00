package com.renrilin.crypto.jce.key

import com.renrilin.crypto.jce.ICode42CryptoFipsInternal
import com.renrilin.crypto.jce.JceProviderConstants
import com.renrilin.logging.LoggerFactory
import java.security.GeneralSecurityException
import java.security.Key
import java.security.Provider
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.mozilla.jss.crypto.IVParameterSpec

/**
 * Exports a key from a PKCS#11 token into an in-memory software key, by wrapping it with a fixed key through the JSS
 * provider and unwrapping it again with the SunJCE provider. The exported key is no longer in PKCS#11 memory and could
 * be recovered by an attacker in some circumstances.
 */
abstract class Code42PK11KeyEncoder<T : Key> protected constructor(
    keyToExport: Key,
    crypto: ICode42CryptoFipsInternal,
    jssProvider: Provider,
    jceKeyType: Int,
) {
    companion object {
        private val log = LoggerFactory.getLogger(Code42PK11KeyEncoder::class.java)

        private const val IV_LENGTH = 16
        private const val KEY_SIZE_BYTES = 16
        private const val CIPHER_ALGORITHM = "AES/CBC/PKCS5Padding"
    }

    /**
     * Built once, on first use of any encoder property. If the initializer throws, the exception
     * propagates and a later access runs the export again.
     */
    protected val exportedKey: T by lazy {
        // The JSS wrap and the SunJCE unwrap must use the same IV and key bytes, or the unwrap
        // fails.
        val cipherIv = ByteArray(IV_LENGTH) { it.toByte() }
        val sunWrappingKey = SecretKeySpec(ByteArray(KEY_SIZE_BYTES) { it.toByte() }, "AES")
        val (jssWrapCipher, sunUnwrapCipher) = try {
            // The JSS cipher gets the copy imported through crypto, while SunJCE uses the software
            // key directly.
            val jssWrappingKey = crypto.importSymmetricKey(sunWrappingKey)
            val jssWrapCipher = Cipher.getInstance(CIPHER_ALGORITHM, jssProvider).apply {
                init(Cipher.WRAP_MODE, jssWrappingKey, IVParameterSpec(cipherIv))
            }
            // Getting the SunJCE cipher and unwrapping with it both run inside
            // withNonFipsProviders.
            val sunUnwrapCipher = crypto.withNonFipsProviders {
                Cipher.getInstance(CIPHER_ALGORITHM, JceProviderConstants.SUN_JCE.jceName).apply {
                    init(Cipher.UNWRAP_MODE, sunWrappingKey, IvParameterSpec(cipherIv))
                }
            }
            jssWrapCipher to sunUnwrapCipher
        } catch (e: GeneralSecurityException) {
            log.error("Unable to initialize for key encoding", e)
            throw e
        }
        val wrappedKey = jssWrapCipher.wrap(keyToExport)
        crypto.withNonFipsProviders {
            // jceKeyType tells unwrap which kind of key to build; every subclass passes
            // Cipher.PRIVATE_KEY.
            sunUnwrapCipher.unwrap(wrappedKey, keyToExport.algorithm, jceKeyType) as T
        }
    }

    fun encodeKey(): ByteArray = exportedKey.encoded

    fun format(): String = exportedKey.format
}
