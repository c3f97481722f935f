package app.instanceid;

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
        prefs = firebaseApp.context.getSharedPreferences("com.google.android.gms.appid", 0);

        firebaseApp.checkUsable();
        String str = firebaseApp.options.gcmSenderId;
        if (str == null) {
            firebaseApp.checkUsable();
            str = firebaseApp.options.applicationId;
            // For ids shaped like "1:123:android:abc", the second part is taken ("123"). Any other
            // part count gives null. Ids without these prefixes are kept whole.
            if (str.startsWith("1:") || str.startsWith("2:")) {
                String[] split = str.split(":");
                if (split.length != 4) {
                    str = null;
                } else {
                    str = split[1];
                    if (str.isEmpty()) {
                        str = null;
                    }
                }
            }
        }
        appId = str;
    }

    /**
     * Returns null if no key is stored or the key is not a valid X.509 RSA public key. It also
     * returns null if SHA1 is unavailable. Reads happen under the prefs lock.
     */
    public final String getPublicKeyAppId() {
        String str;
        synchronized (prefs) {
            String str2 = prefs.getString("|S||P|", null);
            str = null;
            if (str2 == null) {
                return null;
            }
            PublicKey publicKey = null;
            try {
                byte[] decode = Base64.decode(str2, 8);
                publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(decode));
            } catch (IllegalArgumentException | InvalidKeySpecException | NoSuchAlgorithmException e) {
                e.toString();
            }
            if (publicKey == null) {
                return null;
            }
            byte[] encoded = publicKey.getEncoded();
            try {
                byte[] digest = MessageDigest.getInstance("SHA1").digest(encoded);
                // Keeps the low four bits and sets the high four bits to 0x7, e.g. 0xAB becomes
                // 0x7B.
                digest[0] = (byte) ((digest[0] & 15) + 112);
                // Encodes only the first 8 of the 20 digest bytes. Flags 11 mean URL-safe, no
                // padding and no wrap, giving 11 characters.
                str = Base64.encodeToString(digest, 0, 8, 11);
            } catch (NoSuchAlgorithmException e2) {
            }
            return str;
        }
    }
}
