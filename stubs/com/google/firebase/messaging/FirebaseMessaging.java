/*
 * Stand-in for the push-messaging client library (not served by any registry). getToken makes a new
 * push token itself (32 random bytes, URL-safe Base64) on the instance's executor.
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.security.SecureRandom;
import java.util.Base64;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class FirebaseMessaging {
    private static FirebaseMessaging instance;

    private final Executor executor = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "push-token");
        thread.setDaemon(true);
        return thread;
    });

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) instance = new FirebaseMessaging();
        return instance;
    }

    public Task<String> getToken() {
        TaskCompletionSource<String> source = new TaskCompletionSource<>();
        executor.execute(() -> {
            byte[] token = new byte[32];
            new SecureRandom().nextBytes(token);
            source.trySetResult(Base64.getUrlEncoder().withoutPadding().encodeToString(token));
        });
        return source.getTask();
    }
}
