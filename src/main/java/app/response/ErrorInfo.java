package app.response;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * err "0" is success. msg and link, when both are given, are a notice for the user.
 */
@Root(name = "ErrInfo", strict = false)
public class ErrorInfo {

    /**
     * err is text, so compare it with "0" as a string. A missing err stays null.
     */
    @Attribute(required = false)
    public String err;

    @Attribute(required = false)
    public String info;

    @Attribute(required = false)
    public String msg;

    @Attribute(required = false)
    public String link;

}
