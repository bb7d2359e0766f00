/*
 * Builds the JVM-wide provider order for a security mode, then swaps that order for a while when a
 * block needs other providers. The constructor first initialises NSS through JSS and loads
 * BC-FIPS. It then takes the JDK's providers out of java.security.Security and installs, in
 * preference order, the optional non-FIPS delegate, the compat wrappers, BC-FIPS and the rest.
 * withNonFipsProviders and onlyJssProvider each save the current list, install their own, run the
 * block and put the saved list back. Both hold this object's lock, so their swaps never overlap.
 * The import methods re-create keys through the JSS provider for the wrappers.
 */
package com.renrilin.crypto.jce

import com.renrilin.crypto.jce.key.Code42PK11PrivateKey
import com.renrilin.crypto.jce.key.checkFipsApprovedKey
import com.renrilin.crypto.jce.setup.BcFipsProviderInitializer
import com.renrilin.crypto.jce.setup.IBcFipsInitializer
import com.renrilin.crypto.jce.setup.RuntimeConfigurationValidator
import com.renrilin.crypto.wrapSecurityExceptions
import java.security.KeyFactory
import java.security.PrivateKey
import java.security.Provider
import java.security.PublicKey
import java.security.Security
import java.security.spec.PKCS8EncodedKeySpec
import javax.crypto.SecretKey
import javax.crypto.SecretKeyFactory
import org.mozilla.jss.CryptoManager
import org.mozilla.jss.InitializationValues
import org.mozilla.jss.crypto.KeyPairAlgorithm
import org.mozilla.jss.crypto.KeyPairGenerator
import org.mozilla.jss.util.Password
import org.mozilla.jss.crypto.PrivateKey as JssPrivateKey

/**
 * Sets the providers up for the mode: JSS on the NSS database in nssDatabaseDir, BC-FIPS, and the
 * wrappers in front of them, with the JDK's own providers kept aside for withNonFipsProviders.
 */
class CryptoFips(
    private val mode: SecurityMode,
    nssDatabaseDir: String,
) : ICode42CryptoFipsInternal, ICode42CryptoFallback {
    private val bcFipsInitializer: IBcFipsInitializer = BcFipsProviderInitializer()
    private val jssProvider: Provider
    /**
     * These are the JDK providers found at construction, kept in their original order;
     * withNonFipsProviders puts them back in front, and NonFipsProvider delegates to them.
     */
    private val jdkProviders: List<Provider>
    /**
     * Read and written only under this object's lock; it is true while a withNonFipsProviders
     * block runs.
     */
    private var insideNonFipsProviders = false

    init {
        // The JSS provider is installed last.
        CryptoManager.initialize(InitializationValues(nssDatabaseDir))
        val token = CryptoManager.getInstance().internalKeyStorageToken
        // Sets a password only when the token has none, so a database that already has one keeps
        // it.
        if (!token.passwordIsInitialized()) {
            token.initPassword(Password(CharArray(0)), Password(CharArray(0)))
        }
        // Looked up after CryptoManager.initialize, which is what registers the JSS provider.
        jssProvider = Security.getProvider(JceProviderConstants.JSS.jceName)
        val bcFips = bcFipsInitializer.initialize()

        // Selects enum entries by name: an entry starting with SUN_ or JDK_, or the XML_DSIG or
        // APPLE entry, counts as a JDK provider, and its JCE name is what gets matched.
        val jdkProviderNames = JceProviderConstants.values().filter {
            it.name.startsWith("SUN_") || it.name.startsWith("JDK_") ||
                it == JceProviderConstants.XML_DSIG || it == JceProviderConstants.APPLE
        }.map { it.jceName }
        val installed = Security.getProviders().toList()
        // A listed name that has no installed provider is simply absent.
        jdkProviders = installed.filter { it.name in jdkProviderNames }
        // NON_FIPS and CUSTOM get the delegate; FIPS gets none, so no JDK algorithm is reachable
        // outside withNonFipsProviders.
        val nonFipsProvider = if (mode.enableNonFipsAlgorithms) NonFipsProvider(jdkProviders) else null
        // In NON_FIPS the order becomes: the delegate, the compat wrappers, BC-FIPS, then the
        // earlier providers minus the JDK's, with JSS among them. FIPS drops the first entry.
        install(listOfNotNull(nonFipsProvider, FipsCompatProvider(this, jssProvider), bcFips) + (installed - jdkProviders.toSet()))

        // Runs last so that the validator sees the final order; it gets this object as its
        // fallback.
        RuntimeConfigurationValidator().confirmModeConfiguration(mode, this)
    }

    /**
     * Runs the block with the JDK's providers in front of the installed ones. An inner call just
     * runs the block, and calls from several threads wait for each other.
     */
    override fun <T> withNonFipsProviders(block: () -> T): T = synchronized(this) {
        // The monitor is reentrant, so a nested call on the same thread reaches this check, and
        // because the JDK providers are already in front, the block just runs.
        if (insideNonFipsProviders) {
            return block()
        }
        insideNonFipsProviders = true
        try {
            // The constructor removed the JDK providers from the installed list, so none of them
            // appears twice here.
            withInstalledProviders(jdkProviders + Security.getProviders(), block)
        } finally {
            // Cleared in finally so that a throwing block does not make later calls look nested.
            insideNonFipsProviders = false
        }
    }

    override fun <T> withNonFipsProvidersOnAgencyData(block: () -> T): T {
        // Only FIPS has this switch off, so in FIPS mode the call always throws before any
        // provider changes.
        if (!mode.allowNonFipsAlgorithmsOnAgencyData) {
            throw Code42InvalidModeException("Non-FIPS algorithms are not allowed on agency data. mode=$mode")
        }
        return withNonFipsProviders(block)
    }

    override fun <T> onlyJssProvider(block: () -> T): T = synchronized(this) {
        // With JSS installed alone, a lookup that names no provider resolves to JSS or fails.
        withInstalledProviders(listOf(jssProvider), block)
    }

    override fun importSymmetricKey(key: SecretKey): SecretKey = wrapSecurityExceptions {
        SecretKeyFactory.getInstance(key.algorithm, jssProvider).translateKey(key)
    }

    /**
     * The cast to T is unchecked, so a caller that asks for the wrong key type fails only where it
     * uses the result.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : PrivateKey> importPrivateKey(key: PrivateKey): T = when (key) {
        is Code42PK11PrivateKey -> key.jssPrivateKey
        is JssPrivateKey -> key
        else -> {
            // A refused key throws here and never reaches JSS.
            checkFipsApprovedKey(key)
            wrapSecurityExceptions {
                // JSS's KeyFactory for the same algorithm reads the key back from its PKCS#8
                // encoding.
                KeyFactory.getInstance(key.algorithm, jssProvider).generatePrivate(PKCS8EncodedKeySpec(key.encoded))
            }
        }
    } as T

    override fun isFipsApprovedPublicKey(key: PublicKey) = checkFipsApprovedKey(key)

    override fun generateJssKeyPairGenerator(algorithm: KeyPairAlgorithm): KeyPairGenerator =
        CryptoManager.getInstance().internalKeyStorageToken.getKeyPairGenerator(algorithm)

    private fun <T> withInstalledProviders(providers: List<Provider>, block: () -> T): T {
        // This is a copied snapshot, because install empties the live list.
        val saved = Security.getProviders().toList()
        install(providers)
        try {
            return block()
        } finally {
            // Runs in finally, so the earlier order returns even when the block throws.
            install(saved)
        }
    }

    private fun install(providers: List<Provider>) {
        // addProvider appends, so position in the given list becomes preference order; an empty
        // list leaves no provider installed.
        Security.getProviders().forEach { Security.removeProvider(it.name) }
        providers.forEach { Security.addProvider(it) }
    }
}
