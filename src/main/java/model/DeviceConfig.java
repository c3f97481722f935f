package model;

/**
 * A row of TblDeviceConfig. signPublicKey is the device certificate and dateTime the time the
 * row was saved.
 */
public class DeviceConfig {

    public String status;

    public String aadhaarStatus;

    public String signPublicKey;

    /**
     * Kept as the stored text. Nothing here parses it.
     */
    public String dateTime;

    public String ck;

}
