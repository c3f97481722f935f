package auth;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;

@Root(name = "Data", strict = false)
public class Data {

    @Attribute(required = false)
    public String type;

    /**
     * The text content and the type attribute are both optional, so either may be null.
     */
    @Text(required = false)
    public String value;

}
