package app.core;

import android.content.Context;

/**
 * An app's context with the ids it was set up with, as the instance id store reads them.
 */
public class AppInstance {

    /**
     * Either field may be null. Nothing checks this until checkUsable is called.
     */
    public final Context context;
    public final Options options;

    public AppInstance(Context context, Options options) {
        this.context = context;
        this.options = options;
    }

    /** Throws IllegalStateException unless the instance was given a context and options. */
    public void checkUsable() {
        if (context == null || options == null) {
            throw new IllegalStateException("AppInstance has no context or options");
        }
    }

    /**
     * Both ids are kept exactly as given, and null is not rejected.
     */
    public static final class Options {

        public final String applicationId;
        public final String gcmSenderId;

        public Options(String applicationId, String gcmSenderId) {
            this.applicationId = applicationId;
            this.gcmSenderId = gcmSenderId;
        }
    }
}
