package auth;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;

@Root(name = "Skey", strict = false)
public class Skey {

    @Attribute(required = false)
    public String ci;

    /**
     * The text content and the ci attribute are both optional, so either may be null.
     */
    @Text(required = false)
    public String value;

}
