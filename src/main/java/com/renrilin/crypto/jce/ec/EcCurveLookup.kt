/*
 * Maps curves given by OID, or by explicit parameters, to their standard names; only the three
 * listed curves are known.
 */
package com.renrilin.crypto.jce.ec

import java.security.AlgorithmParameters
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECParameterSpec

/**
 * Finds the standard name of the curves that the key pair generator accepts.
 */
class EcCurveLookup {
    private val curveNamesByOid = mapOf(
        "1.2.840.10045.3.1.7" to "secp256r1",
        "1.3.132.0.34" to "secp384r1",
        "1.3.132.0.35" to "secp521r1",
    )

    // Each standard curve's parameters, from whatever provider is installed.
    private val standardCurves: Map<String, ECParameterSpec> by lazy {
        // Filled on the first curveName call, so it depends on the provider order at the moment of
        // that call.
        curveNamesByOid.values.associateWith { name ->
            AlgorithmParameters.getInstance("EC").run {
                init(ECGenParameterSpec(name))
                getParameterSpec(ECParameterSpec::class.java)
            }
        }
    }

    /**
     * The standard name of the curve whose parameters equal the given ones, or null for any other
     * curve.
     */
    fun curveName(params: ECParameterSpec): String? = standardCurves.entries.firstOrNull { (_, std) ->
        std.curve == params.curve && std.generator == params.generator &&
            std.order == params.order && std.cofactor == params.cofactor
    }?.key

    /**
     * Only the three listed OIDs resolve; any other OID gives null.
     */
    fun oidToCurveName(oid: String): String? = curveNamesByOid[oid]
}
