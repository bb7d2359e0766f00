/*
 * Checks after setup that the live crypto state matches a SecurityMode, and throws
 * Code42CryptoInvalidStateException when it does not. confirmModeConfiguration returns at once for
 * modes whose runPostSetupValidation is false. Otherwise it checks the order of the JCE providers
 * and then whether the fallback's agency-data path throws as the mode requires. Provider names
 * come from the injected ISecurityFacade, which defaults to PassthroughSecurityFacade.
 */
package com.renrilin.crypto.jce.setup

import com.renrilin.crypto.Code42CryptoInvalidStateException
import com.renrilin.crypto.jce.Code42InvalidModeException
import com.renrilin.crypto.jce.ICode42CryptoFallback
import com.renrilin.crypto.jce.ISecurityFacade
import com.renrilin.crypto.jce.JceProviderConstants
import com.renrilin.crypto.jce.PassthroughSecurityFacade
import com.renrilin.crypto.jce.SecurityMode

/**
 * This class provides additional verification or sanity checks on the crypto configuration at
 * runtime.
 */
class RuntimeConfigurationValidator(
    val security: ISecurityFacade = PassthroughSecurityFacade(),
) : IRuntimeConfigurationValidator {
  /**
   * Check whether the configuration is valid for the mode.
   *
   * @throws Code42CryptoInvalidStateException if configuration is invalid
   */
  override fun confirmModeConfiguration(mode: SecurityMode, fallback: ICode42CryptoFallback) {
    // Skip for modes which allow customization
    if (!mode.runPostSetupValidation) {
      return
    }

    // A provider mismatch throws here, so the fallback probe below only runs once the providers
    // are in the expected order.
    checkExpectedProviders(mode)

    checkFallbackBehavior(mode, fallback)
  }

  private fun checkExpectedProviders(mode: SecurityMode) {
    // Assume FIPS unless overridden
    val expectedProviders =
        when {
          mode.enableNonFipsAlgorithms -> nonFipsProviderList()
          else -> fipsProviderList()
        }

    val actualProviders = security.providers.map { it.name }

    // The expected names must fill the first positions in that order, and any extra providers
    // after them are accepted. For expected [A, B], the actual list [A, B, C] passes, [B, A]
    // fails, and [A] fails because getOrNull(1) returns null.
    val hasExpectedProviders = expectedProviders.indices.all { i ->
      expectedProviders[i] == actualProviders.getOrNull(i)
    }
    if (!hasExpectedProviders) {
      throw Code42CryptoInvalidStateException(
          "Unexpected providers for mode $mode. Are you possibly inside the crypto fallback? "
              + "providers(current)=$actualProviders providers(expected)=$expectedProviders")
    }
  }

  private fun fipsProviderList() =
      listOf(JceProviderConstants.CODE42.jceName, JceProviderConstants.BCFIPS.jceName)

  private fun nonFipsProviderList() =
      listOf(
          JceProviderConstants.CODE42_NON_FIPS.jceName,
          JceProviderConstants.CODE42.jceName,
          JceProviderConstants.BCFIPS.jceName,
      )

  private fun checkFallbackBehavior(mode: SecurityMode, fallback: ICode42CryptoFallback) {
    // Developer cannot read our AGENCY DATA
    val fallbackThrows =
        try {
          // The block is empty because only the fallback's reaction matters here; any exception
          // other than Code42InvalidModeException is not caught and propagates.
          fallback.withNonFipsProvidersOnAgencyData {}
          false
        } catch (e: Code42InvalidModeException) {
          true
        }

    // A mode that allows non-FIPS algorithms on agency data needs the chokepoint to run without
    // throwing.
    if (mode.allowNonFipsAlgorithmsOnAgencyData && fallbackThrows) {
      throw Code42CryptoInvalidStateException(
          "Crypto agency data chokepoint throws unexpected exception. mode=${mode}")
    }

    // The opposite rule: a mode that forbids it needs the chokepoint to reject the call.
    if (!mode.allowNonFipsAlgorithmsOnAgencyData && !fallbackThrows) {
      throw Code42CryptoInvalidStateException(
          "Crypto agency data chokepoint expected to fail but did not. mode=$mode")
    }
  }
}
