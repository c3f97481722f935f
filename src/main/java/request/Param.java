package request;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root(name = "Param", strict = false)
public class Param {

    /**
     * Both attributes are optional, so name or value may be null after reading.
     */
    @Attribute(required = false)
    public String name;

    @Attribute(required = false)
    public String value;

}
