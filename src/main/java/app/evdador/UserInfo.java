/*
 * Maps a ReqUserInfo element whose ten lowercase attributes feed capitalised public fields; it is
 * also Serializable, so an instance can be passed in Java serialised form.
 */
package app.evdador;

import java.io.Serializable;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root(name="ReqUserInfo", strict = false)
public class UserInfo implements Serializable {

    /**
     * The explicit name keeps the XML attribute lowercase while the field is CN, so renaming a
     * field leaves the XML unchanged but changing name does not.
     */
    @Attribute(name = "cn", required = false)
    public String CN;

    @Attribute(name = "id", required = false)
    public String Id;

    @Attribute(name = "em", required = false)
    public String EM;

    @Attribute(name = "pn", required = false)
    public String PN;

    @Attribute(name = "make", required = false)
    public String Make;

    @Attribute(name = "model", required = false)
    public String Model;

    @Attribute(name = "ap", required = false)
    public String AP;

    @Attribute(name = "ts", required = false)
    public String Ts;

    @Attribute(name = "did", required = false)
    public String DId;

    @Attribute(name = "un", required = false)
    public String UN;

}
