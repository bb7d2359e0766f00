/*
 * Each class passes the token key to the shared base and uses Kotlin delegation to forward the key
 * interface's methods to the extractable copy. One class exists for each of RSA, DSA and EC.
 */
package com.renrilin.crypto.jce.key

import java.security.interfaces.DSAPrivateKey
import java.security.interfaces.ECPrivateKey
import java.security.interfaces.RSAPrivateKey

// Token private keys paired with an extractable copy, which gives their components, encoding and
// format.

class Code42PK11DualRsaPrivateKey(jssKey: RSAPrivateKey, extractableKey: RSAPrivateKey) :
    Code42PK11PrivateKey(jssKey), RSAPrivateKey by extractableKey

class Code42PK11DualDsaPrivateKey(jssKey: DSAPrivateKey, extractableKey: DSAPrivateKey) :
    Code42PK11PrivateKey(jssKey), DSAPrivateKey by extractableKey

class Code42PK11DualEcPrivateKey(jssKey: ECPrivateKey, extractableKey: ECPrivateKey) :
    Code42PK11PrivateKey(jssKey), ECPrivateKey by extractableKey
