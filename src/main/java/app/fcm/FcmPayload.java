package app.fcm;

import java.io.Serializable;

/**
 * A push data message, passed between components as an intent extra.
 */
public class FcmPayload implements Serializable {
    /** Message type, action and sub-action codes, as the data message's keys of the same names. */
    public String mtp;
    public String act;
    public String sub;
}
