package info;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * The DeviceInfo block given to client apps, on its own and inside PidData.
 */
@Root(name = "DeviceInfo", strict = false)
public class DeviceInfo {

    /**
     * All attributes are optional. A null one is left out when written.
     */
    @Attribute(required = false)
    public String dc;

    @Attribute(required = false)
    public String dpId;

    @Attribute(required = false)
    public String mc;

    @Attribute(required = false)
    public String mi;

    @Attribute(required = false)
    public String rdsId;

    @Attribute(required = false)
    public String rdsVer;

    /**
     * Read and written as the nested additional_info element.
     */
    @Element(name = "additional_info", required = false)
    public AddInfo add_info;

}
