package app.device;

import app.keystore.DataCrypter;

/**
 * DataCrypter behind a constructor that throws nothing. encrypt and decrypt give null when the
 * cipher could not be made or the text does not decrypt.
 */
public class CipherHelper {
    /**
     * Stays null when DataCrypter's constructor throws. The stack trace is printed and nothing is
     * rethrown.
     */
    public DataCrypter crypter;

    public CipherHelper() {
        try {
            // Any failure here makes encrypt and decrypt return null for every input.
            crypter = new DataCrypter();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String encrypt(String text) {
        return crypter == null ? null : crypter.encrypt(text);
    }

    public String decrypt(String text) {
        return crypter == null ? null : crypter.decrypt(text);
    }
}
