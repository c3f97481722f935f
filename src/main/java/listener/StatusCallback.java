package listener;

/** Told when the local service's state (its port) changes. */
public interface StatusCallback {
    /**
     * Called by the local service through the callback held in CallbackHolder.
     */
    void onStatusChanged(String status);
}
