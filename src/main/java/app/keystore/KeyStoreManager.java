/*
 * Manages entries in a key store whose type, like several of the algorithm and provider names used
 * here, is the result of cipher.decrypt calls. It checks for and deletes aliases, creates a
 * self-signed RSA certificate stored with its private key, imports a private key from a Base64
 * password-protected store paired with a Base64 license certificate, and compares certificate
 * serial numbers. Every method obtains and loads the store afresh, so no key store object is kept
 * between calls. Errors are caught rather than thrown. Most are passed to logger.writeErrorLog and
 * turned into false, an empty string or null, while containsKey returns false without logging.
 */
package app.keystore;

import android.content.Context;
import android.os.Build;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.TimeZone;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import app.database.DatabaseHelper;
import app.device.CipherHelper;
import app.device.DeviceManager;

public class KeyStoreManager {
    public DeviceManager logger;
    public CipherHelper cipher;

    public KeyStoreManager(Context ctx) {
        logger = new DeviceManager(ctx);
        cipher = new CipherHelper();
    }

    public boolean containsKey(String alias) {
        try {
            KeyStore keyStore = KeyStore.getInstance(cipher.decrypt(""));
            // load(null) opens a store that needs no input stream or password.
            keyStore.load(null);
            return keyStore.containsAlias(alias);
        } catch (Exception e) {
            // Any failure, including an unknown store type, gives the same false result as an
            // alias that is absent.
            return false;
        }
    }

    public void deleteKey(String alias) {
        try {
            KeyStore keyStore = KeyStore.getInstance(cipher.decrypt(""));
            keyStore.load(null);
            keyStore.deleteEntry(alias);
        } catch (Exception e) {
            logger.writeErrorLog("Error while delete key store :: " + e.toString());
        }

    }

    public void deleteAllKeys() {
        try {
            KeyStore ks = KeyStore.getInstance(cipher.decrypt(""));
            ks.load(null);
            Enumeration<String> aliases = ks.aliases();

            // Removes every entry in the store, not only those created by this class.
            while(aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                ks.deleteEntry(alias);
            }
        } catch (Exception e) {
            logger.writeErrorLog("Error while delete all key store :: " + e.toString());
        }

    }

    /**
     * activeTime is in minutes. For example, 60 makes the certificate valid from now until one
     * hour later. Issuer and subject use the same name, so the certificate is self-signed.
     */
    public boolean createKeyPair(String alias, int activeTime) {
        try {
            Calendar start = Calendar.getInstance(TimeZone.getTimeZone("GMT+05:30"));
            Calendar end = Calendar.getInstance(TimeZone.getTimeZone("GMT+05:30"));
            end.add(Calendar.MINUTE, activeTime);
            Date mFromDate = start.getTime();
            Date mToDate = end.getTime();
            KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("RSA");
            keyPairGenerator.initialize(2048);
            KeyPair keyPair = keyPairGenerator.generateKeyPair();
            String distinguishedName = cipher.decrypt("");
            X500Name issuer = new X500Name(distinguishedName);
            X500Name subject = new X500Name(distinguishedName);
            // The serial is the current time in milliseconds. This is the number that
            // readCertificateSerial later returns and that verifyCertificate compares.
            BigInteger mSerial = BigInteger.valueOf(Calendar.getInstance().getTimeInMillis());
            X509v3CertificateBuilder v3CertGen = new JcaX509v3CertificateBuilder(issuer, mSerial, mFromDate, mToDate, subject, keyPair.getPublic());
            X509Certificate certificate;
            // From Android P onward the default provider is used. Earlier versions name a provider
            // explicitly for both signing and certificate conversion.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                ContentSigner contentSigner = (new JcaContentSignerBuilder(cipher.decrypt(""))).build(keyPair.getPrivate());
                certificate = (new JcaX509CertificateConverter()).getCertificate(v3CertGen.build(contentSigner));
            } else {
                ContentSigner contentSigner = (new JcaContentSignerBuilder(cipher.decrypt(""))).setProvider("").build(keyPair.getPrivate());
                certificate = (new JcaX509CertificateConverter()).setProvider("").getCertificate(v3CertGen.build(contentSigner));
            }

            Certificate[] chain = new Certificate[1];
            chain[0] = certificate;
            KeyStore keyStore = KeyStore.getInstance(cipher.decrypt(""));
            keyStore.load(null);
            // The private key is stored with no password and with a chain made of only this
            // certificate. An existing entry under the same alias is replaced.
            keyStore.setKeyEntry(alias, keyPair.getPrivate(), null, chain);
            return true;
        } catch (Exception e) {
            logger.writeErrorLog("Error while create new Key :: " + e.toString());
            return false;
        }
    }

    public String readCertificateSerial(String alias) {
        // The empty string returned when the alias is absent or reading fails never equals a real
        // serial in verifyCertificate.
        String serialNumber = "";

        try {
            KeyStore keyStore = KeyStore.getInstance(cipher.decrypt(""));
            keyStore.load(null);
            if (keyStore.containsAlias(alias)) {
                X509Certificate x509Certificate = (X509Certificate)keyStore.getCertificate(alias);
                serialNumber = x509Certificate.getSerialNumber().toString();
            }
        } catch (Exception e) {
            logger.writeErrorLog("Error while read certificate :: " + e.toString());
        }

        return serialNumber;
    }

    public String readCertificateEncoded(String alias, DatabaseHelper dbHelper, int device_id) {
        String encoded = null;

        try {
            KeyStore keyStore = KeyStore.getInstance(cipher.decrypt(""));
            keyStore.load(null);
            if (keyStore.containsAlias(alias)) {
                boolean valid = true;
                X509Certificate x509Certificate = (X509Certificate)keyStore.getCertificate(alias);
                try {
                    Date x509Date = Calendar.getInstance().getTime();
                    // Throws if the current time is outside the certificate's validity period,
                    // which sends control to the cleanup below.
                    x509Certificate.checkValidity(x509Date);
                } catch (Exception e) {
                    valid = false;
                    // An expired or not-yet-valid certificate removes both the device config row
                    // and the key entry, and the method returns null.
                    dbHelper.deleteDeviceConfig(device_id);
                    deleteKey(alias);
                }
                if(valid) {
                    byte[] key = x509Certificate.getEncoded();
                    // Flag 0 is Base64.DEFAULT, which adds line breaks, unlike the NO_WRAP flag
                    // used elsewhere in this class.
                    encoded = Base64.encodeToString(key, 0);
                }
            }
        } catch (Exception e) {
            logger.writeErrorLog("Error while read certificate :: " + e.toString());
        }

        return encoded;
    }

    public void importKeyStore(String alias, String store, String license, String password) {
        try {
            KeyStore sourceStore = KeyStore.getInstance(cipher.decrypt(""));
            byte[] storeBytes = Base64.decode(store, Base64.NO_WRAP);
            InputStream in = new ByteArrayInputStream(storeBytes);
            // The same password unlocks both the source store and, below, its key entry.
            sourceStore.load(in, password.toCharArray());
            KeyStore.PasswordProtection pass = new KeyStore.PasswordProtection(password.toCharArray());
            // Only the first alias of the source store is used. An empty store throws
            // NoSuchElementException, which is logged, and nothing is imported.
            KeyStore.PrivateKeyEntry pkey = (KeyStore.PrivateKeyEntry)sourceStore.getEntry(sourceStore.aliases().nextElement(), pass);
            PrivateKey privateKey = pkey.getPrivateKey();
            // The license is decoded as a Base64 certificate, and that certificate becomes the
            // chain for the imported private key.
            InputStream is = new ByteArrayInputStream(Base64.decode(license, Base64.NO_WRAP));
            CertificateFactory cf;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                cf = CertificateFactory.getInstance("");
            } else {
                cf = CertificateFactory.getInstance("", "");
            }

            Certificate ca;
            ca = cf.generateCertificate(is);
            is.close();
            X509Certificate certificate = (X509Certificate)ca;
            Certificate[] chain = new Certificate[1];
            chain[0] = certificate;
            KeyStore keyStore = KeyStore.getInstance(cipher.decrypt(""));
            keyStore.load(null);
            // Stores the imported key under alias with no password, replacing any existing entry
            // with that name.
            keyStore.setKeyEntry(alias, privateKey, null, chain);
        } catch (Exception e) {
            logger.writeErrorLog("Error while write key store :: " + e.toString());
        }

    }

    /**
     * Returns true only when the license parses as a certificate that is currently valid and its
     * serial equals the stored serial. For example, 12345 against 12345 gives true. A missing
     * alias yields "" and therefore false.
     */
    public boolean verifyCertificate(String license, String alias) {
        try {
            String newSerial = getCertificateSerial(license);
            if (newSerial.length() > 0) {
                String oldSerial = readCertificateSerial(alias);
                if (newSerial.equals(oldSerial)) {
                    return true;
                }
            }

            return false;
        } catch (Exception e) {
            logger.writeErrorLog("Error while verify public key certificate :: " + e.toString());
            return false;
        }
    }

    /**
     * Returns the certificate's serial as a decimal string. It returns "" when the license cannot
     * be decoded or parsed, or when the certificate is outside its validity period.
     */
    public final String getCertificateSerial(String license) {
        String serialNumber = "";

        try {
            InputStream is = new ByteArrayInputStream(Base64.decode(license, Base64.NO_WRAP));
            CertificateFactory cf;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                cf = CertificateFactory.getInstance("");
            } else {
                cf = CertificateFactory.getInstance("", "");
            }

            X509Certificate cert = (X509Certificate)cf.generateCertificate(is);

            try {
                Date x509Date = Calendar.getInstance().getTime();
                cert.checkValidity(x509Date);
                BigInteger serial = cert.getSerialNumber();
                serialNumber = serial.toString();
            } catch (Exception e) {
                logger.writeErrorLog("Error while check public key certificate validity :: " + e.toString());
            } finally {
                // Closes the stream whether the validity check passes or fails.
                is.close();
            }
        } catch (Exception e) {
            logger.writeErrorLog("Error while check public key certificate :: " + e.toString());
        }

        return serialNumber;
    }
}
