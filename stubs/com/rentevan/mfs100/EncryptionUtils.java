/*
 * Stand-in for the scanner vendor's native SDK: its AES helper (AES/CBC/PKCS5Padding).
 */
package com.rentevan.mfs100;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class EncryptionUtils {

    /** Encrypts plain with key (16, 24 or 32 bytes) and the first 16 bytes of iv as the IV. */
    public byte[] encrypt(byte[] plain, byte[] key, byte[] iv) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv, 0, 16));
        return cipher.doFinal(plain);
    }
}
