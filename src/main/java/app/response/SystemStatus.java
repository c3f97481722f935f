package app.response;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root(name = "SysStatus", strict = false)
public class SystemStatus {

    /**
     * Null when the element lacks the attribute.
     */
    @Attribute(required = false)
    public String sStatus;

}
