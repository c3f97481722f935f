/*
 * Middle layer of the RegDvcReq tree: an optional dyk attribute plus optional SysDetail and
 * DvcDetail children, either of which may be null after reading.
 */
package app.evdador;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "ReqDvcData", strict = false)
public class ReqDvcData {

    @Attribute(required = false)
    public String dyk;

    @Element(name = "SysDetail", required = false)
    public SysDetail sysDetail;

    @Element(name = "DvcDetail", required = false)
    public DvcDetail dvcDetail;

}
