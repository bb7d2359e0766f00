/*
 * Runs end to end from the command line. It sets up FIPS mode, generates a secp256r1 key pair
 * through the default providers, then signs and verifies the joined arguments.
 */
package com.renrilin.example

import com.renrilin.crypto.jce.CryptoFips
import com.renrilin.crypto.jce.SecurityMode
import java.nio.file.Files
import java.security.KeyPairGenerator
import java.security.Security
import java.security.Signature
import java.security.spec.ECGenParameterSpec

/**
 * Sets FIPS mode up, generates an EC key pair on the token and signs the text given on the command
 * line with it.
 */
fun main(args: Array<String>) {
    // Must come before any lookup, since it sets the provider order those lookups use.
    CryptoFips(SecurityMode.FIPS, Files.createTempDirectory("nssdb").toString())
    println("Providers: ${Security.getProviders().joinToString { it.name }}")

    val keyPair = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
    // The arguments are joined with single spaces to form the signed bytes.
    val text = args.joinToString(" ").toByteArray()
    val signature = Signature.getInstance("SHA256withECDSA").run {
        initSign(keyPair.private)
        update(text)
        sign()
    }
    // A separate Signature instance verifies, initialised with the public key over the same bytes.
    val verified = Signature.getInstance("SHA256withECDSA").run {
        initVerify(keyPair.public)
        update(text)
        verify(signature)
    }
    // Prints the signature as lowercase hex, two digits per byte.
    println("Signature: ${signature.joinToString("") { "%02x".format(it) }}")
    println("Verified: $verified")
}
