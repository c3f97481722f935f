package app.response;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * The UIDAI certificate ids and public keys per environment (stage, pre-production, production).
 * entryTime is the stored row's DateTime, not part of the reply.
 */
@Root(name = "Uc", strict = false)
public class UidConfig {

    /**
     * Every attribute is optional, and any absent one stays null.
     */
    @Attribute(required = false)
    public String sCi;

    @Attribute(required = false)
    public String sPub;

    @Attribute(required = false)
    public String ppCi;

    @Attribute(required = false)
    public String ppPub;

    @Attribute(required = false)
    public String pCi;

    @Attribute(required = false)
    public String pPub;

    @Attribute(required = false)
    public String actn;

    /**
     * Not annotated, so parsing leaves it null.
     */
    public String entryTime;

}
