/*
 * Keeps the JDK's algorithms reachable through a single provider after CryptoFips has removed the
 * JDK providers themselves.
 */
package com.renrilin.crypto.jce

import java.security.Provider

/**
 * Serves the services of the JDK's own providers, each handing newInstance on to the JDK's
 * service. Where two providers serve the same algorithm, the first one's service is kept.
 */
class NonFipsProvider(
    jdkProviders: List<Provider>,
) : Provider(JceProviderConstants.CODE42_NON_FIPS.jceName, "1.0", "Code42 non-FIPS delegate of the JDK providers") {
    init {
        // putService replaces an earlier service with the same type and algorithm, so adding in
        // reverse keeps the first provider's. When the first and second providers serve one
        // algorithm, the second's service is added first and then overwritten.
        jdkProviders.reversed().flatMap { it.services }.forEach { putService(DelegatingService(this, it)) }
    }

    private class DelegatingService(provider: Provider, private val jdkService: Service) :
        Service(provider, jdkService.type, jdkService.algorithm, jdkService.className, null, null) {
        override fun newInstance(constructorParameter: Any?): Any = jdkService.newInstance(constructorParameter)
    }
}
