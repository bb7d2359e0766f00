package com.renrilin.crypto.jce.setup

import java.security.Provider

/**
 * Supplies the FIPS JCE provider; BcFipsProviderInitializer builds a new instance on every call.
 */
interface IBcFipsInitializer {
  fun initialize(): Provider
}
