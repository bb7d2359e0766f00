/*
 * A Signature SPI that forwards all signing and verification to a Signature for the same algorithm
 * from a supplied JSS provider. SignatureWrapperService registers it as a "Signature" service, and
 * its newInstance builds a new wrapper, with its own JSS Signature, on each request. initVerify
 * first passes the public key to cryptoInternal.isFipsApprovedPublicKey and then initializes JSS
 * inside onlyJssProvider. initSign first passes the private key through importPrivateKey. Update,
 * sign, verify and the parameter calls go straight through to the wrapped instance.
 */
package com.renrilin.crypto.jce.signature

import com.renrilin.crypto.Code42CryptoException
import com.renrilin.crypto.jce.ICode42CryptoFipsInternal
import com.renrilin.crypto.jce.key.Code42PK11PrivateKey
import com.renrilin.logging.LoggerFactory
import java.security.AlgorithmParameters
import java.security.GeneralSecurityException
import java.security.PrivateKey
import java.security.Provider
import java.security.PublicKey
import java.security.Signature
import java.security.SignatureSpi
import java.security.interfaces.DSAPrivateKey
import java.security.interfaces.ECPrivateKey
import java.security.interfaces.RSAPrivateKey
import java.security.spec.AlgorithmParameterSpec

/**
 * Signature wrapper that delegates work to the JSS provider.
 *
 * Callers should access through the Signature.getInstance() factory method.
 *
 * All signature operations are handled by JSS.
 */
class Code42SignatureJssWrapper
/**
 * The constructor is private, so SignatureWrapperService.newInstance is the only place that builds
 * instances.
 */
private constructor(
    algorithm: String,
    private val cryptoInternal: ICode42CryptoFipsInternal,
    jssProvider: Provider,
) : SignatureSpi() {

  companion object {
    private val log = LoggerFactory.getLogger(Code42SignatureJssWrapper::class.java)
  }

  // If the lookup fails, the error is rethrown as Code42CryptoException, so the wrapper cannot be
  // constructed.
  private val wrappedSignature: Signature =
      try {
        @Suppress("BlockedJssClass") Signature.getInstance(algorithm, jssProvider)
      } catch (e: GeneralSecurityException) {
        throw Code42CryptoException(
            "Failure while trying to wrap signature algorithm '$algorithm' from JSS", e)
      }

  init {
    log.debug("Created C42 Signature Wrapper! algorithm={}", algorithm)
  }

  override fun engineInitVerify(publicKey: PublicKey) {
    cryptoInternal.isFipsApprovedPublicKey(publicKey)

    // Disallow non-JSS sign/verify.
    cryptoInternal.onlyJssProvider { wrappedSignature.initVerify(publicKey) }
  }

  override fun engineInitSign(privateKey: PrivateKey) {
    // JSS is initialized with the key returned by importPrivateKey, not with the caller's original
    // key.
    val importedKey = cryptoInternal.importPrivateKey<PrivateKey>(privateKey)
    wrappedSignature.initSign(importedKey)
  }

  override fun engineUpdate(b: Byte) {
    wrappedSignature.update(b)
  }

  override fun engineUpdate(b: ByteArray, off: Int, len: Int) {
    wrappedSignature.update(b, off, len)
  }

  override fun engineSign(): ByteArray {
    return wrappedSignature.sign()
  }

  override fun engineVerify(sigBytes: ByteArray): Boolean {
    return wrappedSignature.verify(sigBytes)
  }

  override fun engineSetParameter(param: String, value: Any?) {
    wrappedSignature.setParameter(param, value)
  }

  // A null name returns null without calling the wrapped signature.
  override fun engineGetParameter(param: String?): Any? {
    return param?.let { wrappedSignature.getParameter(it) }
  }

  override fun engineSetParameter(spec: AlgorithmParameterSpec?) {
    // A null spec is ignored rather than forwarded.
    spec?.let { wrappedSignature.setParameter(it) }
  }

  // Always returns null, so the wrapped signature's parameters are never exposed.
  override fun engineGetParameters(): AlgorithmParameters? {
    return null
  }

  /**
   * @param jssProvider The JSS provider the signatures are delegated to.
   */
  class SignatureWrapperService(
      provider: Provider,
      private val cryptoInternal: ICode42CryptoFipsInternal,
      private val jssProvider: Provider,
      algorithm: String,
      aliases: List<String>,
      attributes: Map<String, String>?,
  ) :
      Provider.Service(
          provider,
          "Signature",
          algorithm,
          // Associate with the wrapper, not the workhorse
          Code42SignatureJssWrapper::class.simpleName,
          aliases,
          attributes) {

    /**
     * constructorParameter is ignored; the service's own algorithm name and the stored provider
     * and crypto objects are used.
     */
    override fun newInstance(constructorParameter: Any?): Any {
      return Code42SignatureJssWrapper(algorithm, cryptoInternal, jssProvider)
    }

    override fun supportsParameter(parameter: Any?): Boolean {
      // A null key throws rather than returning false. Otherwise an RSAPrivateKey or any PublicKey
      // returns true, while a key of another type, such as a SecretKey, returns false.
      if (parameter == null) {
        throw IllegalArgumentException("Require key to determine signature support. algorithm=$algorithm")
      }

      // Handle public keys
      return when (parameter) {
        is PublicKey -> {
          // Trust that the user will import public keys so our Signature can
          // allow or disallow as appropriate.
          true
        }

        is Code42PK11PrivateKey -> true
        is RSAPrivateKey,
        is ECPrivateKey,
        is DSAPrivateKey -> true

        else -> false
      }
    }
  }
}
