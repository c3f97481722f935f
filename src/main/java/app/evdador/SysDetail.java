/*
 * Holds the SysDetail element's twenty optional string attributes, each named after its field, so
 * names such as CApp and rdsID keep their exact case in the XML.
 */
package app.evdador;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root(name = "SysDetail", strict = false)
public class SysDetail {
    /**
     * With required = false any attribute may be missing; missing ones stay null on read and null
     * ones are left out when written.
     */
    @Attribute(required = false)
    public String osv;

    @Attribute(required = false)
    public String osb;

    @Attribute(required = false)
    public String fcmToken;

    @Attribute(required = false)
    public String osId;

    @Attribute(required = false)
    public String cid;

    @Attribute(required = false)
    public String os;

    @Attribute(required = false)
    public String osd;

    @Attribute(required = false)
    public String osu;

    @Attribute(required = false)
    public String CApp;

    @Attribute(required = false)
    public String pip;

    @Attribute(required = false)
    public String lip;

    /**
     * lat and lng are kept as strings, so number formatting is left to whoever fills them.
     */
    @Attribute(required = false)
    public String lat;

    @Attribute(required = false)
    public String lng;

    @Attribute(required = false)
    public String mac;

    @Attribute(required = false)
    public String id;

    @Attribute(required = false)
    public String ts;

    @Attribute(required = false)
    public String other;

    @Attribute(required = false)
    public String rdsVer;

    @Attribute(required = false)
    public String fcmUpd;

    @Attribute(required = false)
    public String rdsID;

}
