/*
 * Confirms after setup that the provider configuration matches a security mode; CryptoFips passes
 * itself in as the fallback.
 */
package com.renrilin.crypto.jce.setup

import com.renrilin.crypto.jce.ICode42CryptoFallback
import com.renrilin.crypto.jce.SecurityMode

interface IRuntimeConfigurationValidator {
  fun confirmModeConfiguration(mode: SecurityMode, fallback: ICode42CryptoFallback)
}
