package com.rentevan.mfs100;

/**
 * it contain pid xml data along with skey ,hMac
 */
public class RefPidData
{
    /**
     * The PID XML bytes travel together with the session key, HMAC and ci value that go with them.
     */
    public byte[] pidXMLData;
    public byte[] sKey;
    public byte[] hMac;
    public String ci;
}
