/*
 * Simple XML root RegDvcReq holding an optional aver attribute and one nested ReqDvcData element
 * with the system and device details.
 */
package app.evdador;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name="RegDvcReq", strict = false)
public class RegDvcReq {

    @Attribute(required = false)
    public String aver = "";

    @Element(name = "ReqDvcData", required = false)
    public ReqDvcData reqDvcData;

}
