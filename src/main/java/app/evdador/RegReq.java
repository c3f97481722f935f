/*
 * Root RegReq wrapper whose single RegReqData child is required, so reading fails without it.
 */
package app.evdador;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name="RegReq", strict = false)
public class RegReq {

    @Element(name = "RegReqData", required = true)
    public RegReqData regReqData;

}
