package info;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root(name = "Interface", strict = false)
public class RdInterface {

    /**
     * Both attributes are optional, so id and path may be null.
     */
    @Attribute(required = false)
    public String id;

    @Attribute(required = false)
    public String path;

}
