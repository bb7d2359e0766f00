/*
 * Provides a KeyStoreSpi that forwards every call to a JDK KeyStore of the given algorithm, plus a
 * Provider.Service that hands out new instances of it. The crypto object comes from the supplier
 * on first use. The delegate store is created inside withNonFipsProviders the first time any
 * method touches it. Calls that load, store, read or write keys and entries run inside
 * withNonFipsProviders again, while alias, size, certificate and delete calls go straight to the
 * delegate.
 */
package com.renrilin.crypto.jce.keystore

import com.renrilin.crypto.jce.ICode42CryptoFipsInternal
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.cert.Certificate
import java.util.Date
import java.util.Enumeration
import java.util.function.Supplier

/**
 * Wraps a KeyStore of the given algorithm, running its operations with non-FIPS providers enabled.
 * @param algorithm KeyStore algorithm
 */
internal class Code42KeyStoreWrapper(
    algorithm: String,
    private val cryptoCompleteSupplier: Supplier<ICode42CryptoFipsInternal>,
) : KeyStoreSpi() {
    // Resolved lazily, on first use
    private val crypto by lazy { cryptoCompleteSupplier.get() }

    // The wrapped keystore is created with non-FIPS providers enabled
    private val wrappedKeyStore by lazy { crypto.withNonFipsProviders { KeyStore.getInstance(algorithm) } }

    /**
     * Even a plain lookup like this one triggers both lazy initialisations if it is the first
     * call, so the delegate is still created with non-FIPS providers enabled.
     */
    override fun engineIsKeyEntry(alias: String?) = wrappedKeyStore.isKeyEntry(alias)

    override fun engineIsCertificateEntry(alias: String?) = wrappedKeyStore.isCertificateEntry(alias)

    override fun engineGetCertificate(alias: String?) = wrappedKeyStore.getCertificate(alias)

    override fun engineGetCreationDate(alias: String?) = wrappedKeyStore.getCreationDate(alias)

    /**
     * Entry access runs inside withNonFipsProviders, so any provider lookup the delegate makes
     * during the call happens with non-FIPS providers enabled.
     */
    override fun engineGetEntry(alias: String, protParam: KeyStore.ProtectionParameter?): KeyStore.Entry? {
        return crypto.withNonFipsProviders { wrappedKeyStore.getEntry(alias, protParam) }
    }

    override fun engineSetEntry(alias: String?, entry: KeyStore.Entry?, protParam: KeyStore.ProtectionParameter?) {
        crypto.withNonFipsProviders { wrappedKeyStore.setEntry(alias, entry, protParam) }
    }

    override fun engineEntryInstanceOf(alias: String?, entryClass: Class<out KeyStore.Entry>?): Boolean {
        return crypto.withNonFipsProviders { wrappedKeyStore.entryInstanceOf(alias, entryClass) }
    }

    /**
     * Deletion goes directly to the delegate, without the non-FIPS wrapping used for entry writes.
     */
    override fun engineDeleteEntry(alias: String?) {
        wrappedKeyStore.deleteEntry(alias)
    }

    override fun engineSetKeyEntry(alias: String?, key: Key?, password: CharArray?, chain: Array<out Certificate>?) {
        // Key entries are written inside withNonFipsProviders, the same way setEntry is.
        crypto.withNonFipsProviders { wrappedKeyStore.setKeyEntry(alias, key, password, chain) }
    }

    override fun engineSetKeyEntry(alias: String?, key: ByteArray?, chain: Array<out Certificate>?) {
        crypto.withNonFipsProviders { wrappedKeyStore.setKeyEntry(alias, key, chain) }
    }

    override fun engineStore(stream: OutputStream?, password: CharArray?) {
        crypto.withNonFipsProviders { wrappedKeyStore.store(stream, password) }
    }

    override fun engineSize() = wrappedKeyStore.size()

    override fun engineAliases(): Enumeration<String> = wrappedKeyStore.aliases()

    override fun engineContainsAlias(alias: String?) = wrappedKeyStore.containsAlias(alias)

    /**
     * Loading is wrapped the same way as storing; under the KeyStore contract a null stream
     * initialises an empty store.
     */
    override fun engineLoad(stream: InputStream?, password: CharArray?) {
        crypto.withNonFipsProviders { wrappedKeyStore.load(stream, password) }
    }

    /**
     * Returns null when the delegate has no chain for the alias, following the KeyStore contract.
     */
    override fun engineGetCertificateChain(alias: String?): Array<Certificate>? {
        return wrappedKeyStore.getCertificateChain(alias)
    }

    override fun engineSetCertificateEntry(alias: String?, cert: Certificate?) {
        // Certificate-only entries are written directly, unlike key entries, which are wrapped.
        wrappedKeyStore.setCertificateEntry(alias, cert)
    }

    override fun engineGetCertificateAlias(cert: Certificate?) = wrappedKeyStore.getCertificateAlias(cert)

    override fun engineGetKey(alias: String?, password: CharArray?): Key? {
        return crypto.withNonFipsProviders { wrappedKeyStore.getKey(alias, password) }
    }

    /**
     * Registers the wrapper under the "KeyStore" service type for one algorithm, with the
     * wrapper's simple class name as the class name string.
     */
    internal class KeyStoreWrapperService(
        alg: String,
        provider: Provider,
        private val cryptoCompleteSupplier: Supplier<ICode42CryptoFipsInternal>,
        aliases: List<String>?,
        attributes: Map<String, String>?
    ) : Provider.Service(
        provider,
        "KeyStore",
        alg,
        Code42KeyStoreWrapper::class.simpleName,
        aliases,
        attributes
    ) {
        /**
         * The constructor parameter is ignored. Each call builds a fresh wrapper for this
         * service's algorithm with its own lazily created delegate, and the wrappers share only
         * the supplier.
         */
        override fun newInstance(constructorParameter: Any?): Any = Code42KeyStoreWrapper(algorithm, cryptoCompleteSupplier)
    }
}
