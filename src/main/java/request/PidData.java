package request;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

import auth.Data;
import auth.Skey;
import info.DeviceInfo;

/**
 * Only Resp is always written; the other elements are left out while null, as in an error reply.
 */
@Root(name = "PidData", strict = false)
public class PidData {

    /**
     * Required: writing a PidData whose resp is null fails.
     */
    @Element(name = "Resp")
    public PidResp resp;

    @Element(name = "DeviceInfo", required = false)
    public DeviceInfo deviceInfo;

    @Element(name = "Skey", required = false)
    public Skey skey;

    /**
     * The Hmac element's text content.
     */
    @Element(name = "Hmac", required = false)
    public String hmac;

    @Element(name = "Data", required = false)
    public Data data;

}
