package model;

/**
 * A scanner row of TblScannerInfo. width and height are never set by the scanner receiver, so
 * they stay 0 unless a stored row gives them.
 */
public class DeviceRecord {

    public int id;

    public int fileDescriptor;

    public long deviceVariable;

    public String make;

    public String model;

    /**
     * 0 means no size is known, so check before using width or height in any arithmetic.
     */
    public int width;

    public int height;

    public String serialNo;

    public String level;

    public String dc;

    public String pcbNo;

    public String firmwareVer;

}
