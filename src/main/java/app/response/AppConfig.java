package app.response;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * The server's system config and policy. DatabaseHelper stores the first group in TblSystemConfig
 * and the second in TblPolicy; entryTime is the stored row's DateTime, not part of the reply.
 */
@Root(name = "SysConfig", strict = false)
public class AppConfig {

    /**
     * Every attribute is optional and kept as text. A missing one stays null, and numeric values
     * such as reinitTime stay strings until parsed.
     */
    @Attribute(required = false)
    public String rdsVer;

    @Attribute(required = false)
    public String pc;

    @Attribute(required = false)
    public String mi;

    @Attribute(required = false)
    public String dpId;

    @Attribute(required = false)
    public String rdsId;

    @Attribute(required = false)
    public String rdsMD5;

    @Attribute(required = false)
    public String cRdsVer;

    @Attribute(required = false)
    public String rdAppVer;

    @Attribute(required = false)
    public String rdAppForceUpd;

    @Attribute(required = false)
    public String keyResign;

    @Attribute(required = false)
    public String isLog;

    @Attribute(required = false)
    public String keyGenFrom;

    @Attribute(required = false)
    public String reinitTime;

    @Attribute(required = false)
    public String keyStorePassChange;

    /**
     * ServerTime and KeyValidity keep their capital letters because the attribute names in the XML
     * come from the field names.
     */
    @Attribute(required = false)
    public String ServerTime;

    @Attribute(required = false)
    public String KeyValidity;

    /**
     * Not annotated, so parsing never sets it.
     */
    public String entryTime;

}
