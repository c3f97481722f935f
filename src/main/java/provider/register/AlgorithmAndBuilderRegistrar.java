/*
 * Registers one key-to-class mapping on a Bouncy Castle configurable provider. It then returns a
 * new StringBuilder seeded with the given prefix, ready for building the next key.
 */
package provider.register;

import org.bouncycastle.jcajce.provider.config.ConfigurableProvider;

public final class AlgorithmAndBuilderRegistrar
{
    public static StringBuilder registerAlgorithmAndStartBuilder(ConfigurableProvider provider,
                                                            String key, String className, String nextPrefix)
    {
        provider.addAlgorithm(key, className);
        return new StringBuilder().append(nextPrefix);
    }
}
