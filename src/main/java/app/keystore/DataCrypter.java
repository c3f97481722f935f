/*
 * Encrypts and decrypts strings with Triple DES (DESede) through javax.crypto, and carries
 * ciphertext as Base64 text. The constructor builds one key and one Cipher that encrypt and
 * decrypt both share. Each of those calls re-initialises the cipher before use, so calls on one
 * instance must not run concurrently. decryptWithKey stands alone: it builds its own key and
 * cipher from the string it is given and takes raw ciphertext bytes rather than Base64. Each
 * method returns null for null input, and after any exception it prints the stack trace and
 * returns null.
 */
package app.keystore;

import android.annotation.SuppressLint;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

public class DataCrypter {
    public Cipher cipher;
    public SecretKey key;

    public DataCrypter() throws IOException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        outputStream.write("DESEDE_KEY_P".getBytes("UTF8"));
        outputStream.write("LACEHOLDER24".getBytes("UTF8"));
        // DESedeKeySpec reads the first 24 bytes of the array and throws InvalidKeyException if
        // fewer than 24 are present.
        DESedeKeySpec keySpec = new DESedeKeySpec(outputStream.toByteArray());
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DESede");
        // Only the algorithm is named, so the mode and padding are the provider's defaults. Text
        // encrypted here can only be decrypted with the same defaults.
        this.cipher = Cipher.getInstance("DESede");
        this.key = keyFactory.generateSecret(keySpec);
    }

    @SuppressLint("GetInstance")
    public static String decryptWithKey(String uKey, byte[] data) {
        String decrypt = null;

        try {
            byte[] arrayBytes = uKey.getBytes("UTF8");
            // The key is the UTF-8 bytes of uKey. A key shorter than 24 bytes throws
            // InvalidKeyException, which ends up as a null result.
            DESedeKeySpec keySpec = new DESedeKeySpec(arrayBytes);
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DESede");
            Cipher cipher = Cipher.getInstance("DESede");
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(keySpec));
            byte[] plainTextBytes = cipher.doFinal(data);
            StringBuilder plainText = new StringBuilder();

            for(int i = 0; i < plainTextBytes.length; ++i) {
                // Each byte is cast to one char. ASCII bytes come through unchanged, but a byte
                // such as 0xE9 (-23 as a byte) becomes the char 0xFFE9 because of sign extension.
                plainText.append((char) plainTextBytes[i]);
            }

            decrypt = plainText.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return decrypt;
    }

    public String decrypt(String encrypted_text) {
        String decrypt = null;
        if (encrypted_text == null) {
            return null;
        } else {
            try {
                // Re-initialising on every call resets any state left over from an earlier encrypt
                // or decrypt on the shared cipher.
                this.cipher.init(Cipher.DECRYPT_MODE, this.key);
                // NO_WRAP here matches the flag that encrypt uses, so encrypt's output can be
                // passed straight back in.
                byte[] encrypted = Base64.decode(encrypted_text, Base64.NO_WRAP);
                byte[] plainTextBytes = this.cipher.doFinal(encrypted);
                // This decodes with the platform's default charset, whereas encrypt encodes the
                // input with UTF-8.
                decrypt = new String(plainTextBytes);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return decrypt;
        }
    }

    public String encrypt(String plain_text) {
        String encrypt = null;
        if (plain_text == null) {
            return null;
        } else {
            try {
                this.cipher.init(Cipher.ENCRYPT_MODE, this.key);
                byte[] plainTextBytes = plain_text.getBytes("UTF8");
                byte[] buf = this.cipher.doFinal(plainTextBytes);
                // NO_WRAP keeps the Base64 output on a single line with no line breaks.
                byte[] base64Bytes = Base64.encode(buf, Base64.NO_WRAP);
                encrypt = new String(base64Bytes);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return encrypt;
        }
    }
}
