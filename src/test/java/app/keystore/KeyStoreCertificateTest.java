package app.keystore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.util.Base64;

import com.vallanor.rdservice.TestHost;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Date;

/** The check RegisterDeviceTask makes before it sends a stored device certificate again. */
@RunWith(RobolectricTestRunner.class)
public class KeyStoreCertificateTest {
    /**
     * Builds a self-signed certificate whose subject and serial both name the scanner, so a
     * refusal can only come from reading the serials.
     */
    @Test
    public void serialCheckRefusesWhenNeitherSerialCanBeRead() throws Exception {
        TestHost.reset();
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair pair = generator.generateKeyPair();
        X500Name name = new X500Name("CN=SIM300301");
        long now = System.currentTimeMillis();
        // Valid from one minute before now to one hour after (60000 and 3600000 ms), so the dates
        // cannot be why the check fails.
        X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(
                name, BigInteger.valueOf(300301), new Date(now - 60000), new Date(now + 3600000), name, pair.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));
        // NO_WRAP gives one unbroken Base64 line with no line breaks.
        String license = Base64.encodeToString(certificate.getEncoded(), Base64.NO_WRAP);

        KeyStoreManager keys = new KeyStoreManager(TestHost.app());
        // The certificate factory's and the key store's types are hidden strings: both serials are
        // empty, and two empty serials are no match.
        assertEquals("", keys.getCertificateSerial(license));
        assertEquals("", keys.readCertificateSerial("SIM300301"));
        assertFalse(keys.verifyCertificate(license, "SIM300301"));
    }
}
