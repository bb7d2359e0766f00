/*
 * Abstracts reading the installed provider list; the one implementation reads the live JVM list.
 */
package com.renrilin.crypto.jce

import java.security.Provider
import java.security.Security

interface ISecurityFacade {
    val providers: List<Provider>
}

/**
 * Reads the providers installed in java.security.Security at each call.
 */
class PassthroughSecurityFacade : ISecurityFacade {
    override val providers: List<Provider>
        get() = Security.getProviders().toList()
}
