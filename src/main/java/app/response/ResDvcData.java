package app.response;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Every child is optional, so an error reply may carry ErrInfo alone.
 */
@Root(name = "ResDvcData", strict = false)
public class ResDvcData {

    /**
     * Any of these may be null, including on success, so null-check each one before reading its
     * attributes.
     */
    @Element(name = "ErrInfo", required = false)
    public ErrorInfo errInfo;

    @Element(name = "SysConfig", required = false)
    public AppConfig sysConfig;

    @Element(name = "Uc", required = false)
    public UidConfig uc;

    @Element(name = "Dk", required = false)
    public DeviceInfo dk;

    @Element(name = "SysStatus", required = false)
    public SystemStatus sysStatus;

}
