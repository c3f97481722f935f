/*
 * Appends an OID to the caller's name builder and registers the result with the provider. It then
 * returns a fresh builder holding the next mechanism name, so registrations can be chained.
 */
package provider.register;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.jcajce.provider.config.ConfigurableProvider;

/**
 * Helper class for registering mechanisms.
 *
 */
public final class OidAlgorithmWithBuilderRegistrar
{
    public static StringBuilder registerOidAlgorithmReturnBuilder(StringBuilder algorithm, ASN1ObjectIdentifier oid,
                                            ConfigurableProvider provider, String className, String mechanismAlgorithm)
    {
        // The builder is changed in place. For example, a builder holding "X." with OID 1.2.3
        // registers the key "X.1.2.3".
        algorithm.append(oid);
        provider.addAlgorithm(algorithm.toString(),  className);
        return new StringBuilder().append(mechanismAlgorithm);
    }
}
