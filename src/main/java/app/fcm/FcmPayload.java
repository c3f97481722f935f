package app.fcm;

import java.io.Serializable;

/**
 * Marker type passed between components as an intent extra; it holds no fields.
 */
public class FcmPayload implements Serializable {
}
