package server;

import listener.StatusCallback;

/** The screen's StatusCallback, which the local service calls when its port changes. */
public class CallbackHolder {
    /**
     * A single static slot. A later screen's callback replaces the earlier one, and null means
     * nobody is told.
     */
    public static StatusCallback statusCallback;
}
