package app.response;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * The server's record of the scanner: its status, its status on the Aadhaar server (aStatus), the
 * device code, and the key pair when the server makes it.
 */
@Root(name = "Dk", strict = false)
public class DeviceInfo {

    /**
     * Every attribute is optional, so anything absent from the reply stays null. pub and pri are
     * set only when the server sends the key pair.
     */
    @Attribute(required = false)
    public String status;

    @Attribute(required = false)
    public String aStatus;

    @Attribute(required = false)
    public String dc;

    @Attribute(required = false)
    public String pub;

    @Attribute(required = false)
    public String pri;

    @Attribute(required = false)
    public String password;

    @Attribute(required = false)
    public String ck;

    @Attribute(required = false)
    public String abf;

}
