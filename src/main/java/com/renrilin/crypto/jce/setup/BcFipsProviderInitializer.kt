/*
 * Sets JVM-wide Bouncy Castle FIPS system properties, turning on approved-only mode and a set of
 * RSA and Triple-DES allowances, and then builds and returns a new BouncyCastleFipsProvider.
 */
package com.renrilin.crypto.jce.setup

import com.renrilin.logging.LoggerFactory
import org.bouncycastle.jcajce.provider.BouncyCastleFipsProvider
import java.security.Provider

class BcFipsProviderInitializer : IBcFipsInitializer {

  private val log = LoggerFactory.getLogger(javaClass)

  override fun initialize(): Provider {
    // These are process-wide system properties, so they are visible to the whole JVM and not just
    // to the returned instance; they are all set before the provider is constructed.
    System.setProperty("org.bouncycastle.fips.approved_only", "true")
    System.setProperty("org.bouncycastle.rsa.allow_multi_use", "true")
    System.setProperty("org.bouncycastle.tripledes.allow_drbg", "true")
    System.setProperty("org.bouncycastle.tripledes.allow_prf", "true")
    System.setProperty("org.bouncycastle.tripledes.allow_wrap", "true")
    System.setProperty("org.bouncycastle.tripledes.allow_enc", "true")
    System.setProperty("org.bouncycastle.rsa.allow_pkcs15_enc", "true")
    return BouncyCastleFipsProvider()
  }

}
