/*
 * Reads instance-ID data from the app's com.google.android.gms.appid shared preferences. The
 * constructor resolves a sender id, taking gcmSenderId or else the project number parsed from
 * applicationId. getPublicKeyAppId turns a stored Base64 RSA public key into a short id from its
 * SHA-1 digest, holding the prefs lock while reading.
 */
package app.instanceid;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import app.core.AppInstance;

public class InstanceIdStore {

    public static final String[] SCOPES = {"*", "FCM", "GCM", ""};

    public final SharedPreferences prefs;
    public final String appId;

    public InstanceIdStore(AppInstance firebaseApp) {
        firebaseApp.checkUsable();
        prefs = firebaseApp.context.getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE);

        firebaseApp.checkUsable();
        String senderId = firebaseApp.options.gcmSenderId;
        // Fallback parse: an applicationId like "1:1234:android:ab" splits into four parts and
        // "1234" becomes the id; any other part count or an empty second part gives null, and an
        // id not starting with 1: or 2: is used whole.
        if (senderId == null) {
            firebaseApp.checkUsable();
            senderId = firebaseApp.options.applicationId;
            if (senderId.startsWith("1:") || senderId.startsWith("2:")) {
                String[] split = senderId.split(":");
                if (split.length != 4) {
                    senderId = null;
                } else {
                    senderId = split[1];
                    if (senderId.isEmpty()) {
                        senderId = null;
                    }
                }
            }
        }
        appId = senderId;
    }

    public final String getPublicKeyAppId() {
        String keyId;
        // Locking on prefs serialises this read with other code that locks the same object.
        synchronized (prefs) {
            // Returns null when no key is stored, when it is not URL-safe Base64 of an X.509 RSA
            // key, or when SHA1 is unavailable.
            String storedKey = prefs.getString("|S||P|", null);
            keyId = null;
            if (storedKey == null) {
                return null;
            }
            PublicKey publicKey = null;
            try {
                byte[] keyBytes = Base64.decode(storedKey, Base64.URL_SAFE);
                publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
            } catch (IllegalArgumentException | InvalidKeySpecException | NoSuchAlgorithmException e) {
                e.toString();
            }
            if (publicKey == null) {
                return null;
            }
            byte[] encoded = publicKey.getEncoded();
            try {
                byte[] digest = MessageDigest.getInstance("SHA1").digest(encoded);
                // Keeps the low four bits of the first byte and adds 112 (0x70), so it lands in
                // 0x70 to 0x7F; e.g. 0xA3 becomes 0x03 + 0x70 = 0x73.
                digest[0] = (byte) ((digest[0] & 15) + 112);
                // Encodes only the first 8 of the 20 digest bytes, URL-safe with no padding and no
                // wrap, giving 11 characters.
                keyId = Base64.encodeToString(digest, 0, 8, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
            } catch (NoSuchAlgorithmException e2) {
            }
            return keyId;
        }
    }
}
