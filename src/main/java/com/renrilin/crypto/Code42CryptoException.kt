/*
 * Defines the unchecked exception family for the crypto package, and a helper that turns checked
 * JCA failures into that family so callers need not declare GeneralSecurityException.
 */
package com.renrilin.crypto

import java.security.GeneralSecurityException

open class Code42CryptoException(message: String?, cause: Throwable? = null) : RuntimeException(message, cause)

class BadKeySizeException(message: String?, cause: Throwable? = null) : Code42CryptoException(message, cause)

class Code42CryptoInvalidStateException(message: String?, cause: Throwable? = null) :
    Code42CryptoException(message, cause)

/**
 * Runs the block; a GeneralSecurityException thrown inside comes out as Code42CryptoException.
 */
fun <T> wrapSecurityExceptions(block: () -> T): T {
    /**
     * Only GeneralSecurityException is caught, so runtime exceptions, this package's own included,
     * pass through unchanged.
     */
    return try {
        block()
    } catch (e: GeneralSecurityException) {
        throw Code42CryptoException(e.message, e)
    }
}
