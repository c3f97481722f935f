package app.response;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * A missing or "0" err is success.
 */
@Root(name = "ResUserInfo", strict = false)
public class UserResponse {

    /**
     * Compare as text: null and "0" both mean success, and anything else is an error code.
     */
    @Attribute(required = false)
    public String err;

    @Attribute(required = false)
    public String info;

}
