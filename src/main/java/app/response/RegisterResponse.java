package app.response;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * The outer registration reply. regResData is the Base64 text of the encrypted DeviceResponse.
 */
@Root(name = "RegRes", strict = false)
public class RegisterResponse {

    /**
     * Null when the element is absent, so check it before Base64-decoding.
     */
    @Element(name = "RegResData", required = false)
    public String regResData;

}
