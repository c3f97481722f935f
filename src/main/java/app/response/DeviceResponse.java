package app.response;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * The decrypted registration reply. aver and ts echo the request's.
 */
@Root(name = "RegDvcRes", strict = false)
public class DeviceResponse {

    @Attribute(required = false)
    public String aver;

    @Attribute(required = false)
    public String ts;

    /**
     * Null when the reply has no ResDvcData element, so check it before reading errInfo.
     */
    @Element(name = "ResDvcData", required = false)
    public ResDvcData resDvcData;

}
