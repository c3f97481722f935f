/*
 * Stand-in for the push-messaging library's token request: it makes a new push token (32 random bytes,
 * URL-safe Base64) and completes the task with it.
 */
package fcm;

import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.messaging.FirebaseMessaging;

import java.security.SecureRandom;
import java.util.Base64;

public class TokenRequest implements Runnable {
    private final TaskCompletionSource<String> source;

    /** messaging is the instance asking and kind the request kind (0: the current token); neither changes the token. */
    public TokenRequest(FirebaseMessaging messaging, TaskCompletionSource<String> source, int kind) {
        this.source = source;
    }

    @Override
    public void run() {
        byte[] token = new byte[32];
        new SecureRandom().nextBytes(token);
        source.trySetResult(Base64.getUrlEncoder().withoutPadding().encodeToString(token));
    }
}
