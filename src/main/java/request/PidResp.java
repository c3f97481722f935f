package request;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root(name = "Resp", strict = false)
public class PidResp {

    /**
     * Every value is text, so codes, counts and scores are written exactly as set.
     */
    @Attribute(required = false)
    public String errCode;

    @Attribute(required = false)
    public String errInfo;

    @Attribute(required = false)
    public String fCount;

    @Attribute(required = false)
    public String fType;

    @Attribute(required = false)
    public String iCount;

    @Attribute(required = false)
    public String iType;

    /**
     * Left null, it is omitted from the written Resp.
     */
    @Attribute(required = false)
    public String nmPoints;

    @Attribute(required = false)
    public String pCount;

    @Attribute(required = false)
    public String pType;

    @Attribute(required = false)
    public String qScore;

}
