/*
 * Maps the RegReqData element: a required ver attribute plus the element's text body, held in
 * value.
 */
package app.evdador;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;

@Root(name = "RegReqData", strict = false)
public class RegReqData {

    @Attribute(required = true)
    public String ver = "";

    @Text(required = true)
    public String value;
}
