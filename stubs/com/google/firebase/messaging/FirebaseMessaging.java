/*
 * Stand-in for the push-messaging client library (not served by any registry). It has no instance-id
 * source, so token requests run on its executor h (see fcm.TokenRequest), which make a token themselves.
 */
package com.google.firebase.messaging;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import instanceid.InstanceIdSource;

public class FirebaseMessaging {
    private static FirebaseMessaging instance;

    /** The instance-id source that serves the token task; none here. */
    public InstanceIdSource b;
    /** Runs token requests; started by b(). */
    public Executor h;

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) instance = new FirebaseMessaging();
        return instance;
    }

    /** Starts the executor that token requests run on. */
    public synchronized void b() {
        if (h == null) h = Executors.newSingleThreadExecutor(task -> {
            Thread thread = new Thread(task, "push-token");
            thread.setDaemon(true);
            return thread;
        });
    }
}
