package provider.register;

import static org.junit.Assert.assertEquals;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.Test;

/** The registrars add algorithms to a BouncyCastle provider under the names their comments give. */
public class AlgorithmRegistrarTest {

    @Test
    public void registersUnderTheDescribedNames() {
        BouncyCastleProvider provider = new BouncyCastleProvider();
        ASN1ObjectIdentifier oid = new ASN1ObjectIdentifier("1.2.3.4");

        StringBuilder alias = AlgorithmAndBuilderRegistrar.registerAlgorithmAndStartBuilder(provider,
                "Cipher.TESTALG", "x.TestCipher", "Alg.Alias.Cipher.");
        assertEquals("Alg.Alias.Cipher.", alias.toString());
        OidAlgorithmRegistrar.registerOidAlgorithm(alias, oid, provider, "TESTALG");
        // The caller's builder keeps the OID on its end.
        assertEquals("Alg.Alias.Cipher.1.2.3.4", alias.toString());

        StringBuilder oidName = new StringBuilder("Alg.Alias.Cipher.OID.");
        StringBuilder next = OidAlgorithmWithBuilderRegistrar.registerOidAlgorithmReturnBuilder(oidName, oid, provider,
                "TESTALG", "KeyGenerator.");
        assertEquals("Alg.Alias.Cipher.OID.1.2.3.4", oidName.toString());
        assertEquals("KeyGenerator.", next.toString());

        StringBuilder empty = PairAlgorithmRegistrar.registerTwoAlgorithms(provider,
                "KeyGenerator.TESTALG", "x.TestKeyGen", "Mac.TESTALG", "x.TestMac");
        assertEquals(0, empty.length());

        assertEquals("x.TestCipher", provider.getProperty("Cipher.TESTALG"));
        assertEquals("TESTALG", provider.getProperty("Alg.Alias.Cipher.1.2.3.4"));
        assertEquals("TESTALG", provider.getProperty("Alg.Alias.Cipher.OID.1.2.3.4"));
        assertEquals("x.TestKeyGen", provider.getProperty("KeyGenerator.TESTALG"));
        assertEquals("x.TestMac", provider.getProperty("Mac.TESTALG"));
    }
}
