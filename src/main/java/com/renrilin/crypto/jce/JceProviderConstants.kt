/*
 * Pairs each provider constant with the exact registered provider name string, kept in jceName,
 * for looking up Java Cryptography Architecture providers.
 */
package com.renrilin.crypto.jce

/**
 * Constants for the JCE providers used in the application.
 */
enum class JceProviderConstants(val jceName: String) {
    /**
     * Every constant's name except BCFIPS differs from its jceName, so the enum's name cannot
     * stand in for the provider name.
     */
    CODE42_NON_FIPS("Code42NonFips"),
    CODE42("Code42FipsCompat"),
    JSS("Mozilla-JSS"),
    BCFIPS("BCFIPS"),
    SUN_BASE("SUN"),
    SUN_JCE("SunJCE"),
    SUN_EC("SunEC"),
    SUN_JSSE("SunJSSE"),
    SUN_RSA_SIGN("SunRsaSign"),
    SUN_JGSS("SunJGSS"),
    SUN_SASL("SunSASL"),
    SUN_PCSC("SunPCSC"),
    SUN_PKCS11("SunPKCS11"),
    JDK_LDAP("JdkLDAP"),
    JDK_SASL("JdkSASL"),
    XML_DSIG("XMLDSig"),
    APPLE("Apple")
}
