/*
 * Narrows the crypto exceptions for the JCE layer: one subtype for algorithms outside the allowed
 * set, and one for calls that the current security mode forbids.
 */
package com.renrilin.crypto.jce

import com.renrilin.crypto.Code42CryptoException

open class Code42JceException(message: String?, cause: Throwable? = null) : Code42CryptoException(message, cause)

class Code42UnsupportedAlgorithmException(message: String?, cause: Throwable? = null) :
    Code42JceException(message, cause)

class Code42InvalidModeException(message: String?, cause: Throwable? = null) : Code42JceException(message, cause)
