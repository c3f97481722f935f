/*
 * Completes an algorithm name by appending an object identifier to the caller's builder, then
 * registers that full name with the provider.
 */
package provider.register;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.jcajce.provider.config.ConfigurableProvider;

/**
 * Helper class for registering mechanisms.
 *
 */
public final class OidAlgorithmRegistrar
{
    public static void registerOidAlgorithm(StringBuilder algorithm, ASN1ObjectIdentifier oid,
                                            ConfigurableProvider provider, String className)
    {
        // This modifies the caller's builder in place, so the builder still ends with this OID
        // after the call.
        algorithm.append(oid);
        provider.addAlgorithm(algorithm.toString(),  className);
    }
}
