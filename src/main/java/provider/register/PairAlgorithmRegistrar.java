/*
 * Registers two key-to-class mappings on the provider, first then second, and returns an empty
 * StringBuilder for the caller to fill.
 */
package provider.register;

import org.bouncycastle.jcajce.provider.config.ConfigurableProvider;

public final class PairAlgorithmRegistrar
{
    public static StringBuilder registerTwoAlgorithms(ConfigurableProvider provider, String firstKey,
                                                     String firstClassName, String secondKey, String secondClassName)
    {
        provider.addAlgorithm(firstKey, firstClassName);
        provider.addAlgorithm(secondKey, secondClassName);
        // The returned builder is empty, unlike the other helpers here, which seed theirs with a
        // prefix.
        return new StringBuilder();
    }
}
