/*
 * Three fixed combinations of switches that CryptoFips reads to choose its providers, guard agency
 * data and decide on validation.
 */
package com.renrilin.crypto.jce

/**
 * How strictly the installed providers keep to FIPS.
 */
enum class SecurityMode(
    val enableNonFipsAlgorithms: Boolean,
    val allowNonFipsAlgorithmsOnAgencyData: Boolean,
    val runPostSetupValidation: Boolean,
) {
    FIPS(false, false, true),
    NON_FIPS(true, true, true),
    /** Allows customization, so the post-setup validation is skipped. */
    CUSTOM(true, true, false),
}
