/*
 * Simple XML mapping of a DvcDetail element whose ten optional string attributes each take their
 * field's name; strict = false lets unknown attributes and elements be skipped when reading.
 */
package app.evdador;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root(name = "DvcDetail", strict = false)
public class DvcDetail {

    /**
     * No field has a default, so an absent attribute leaves it null after reading.
     */
    @Attribute(required = false)
    public String dkp;

    @Attribute(required = false)
    public String apd;

    @Attribute(required = false)
    public String sr;

    @Attribute(required = false)
    public String make;

    @Attribute(required = false)
    public String model;

    @Attribute(required = false)
    public String fwver;

    @Attribute(required = false)
    public String level;

    @Attribute(required = false)
    public String dvcCert;

    @Attribute(required = false)
    public String hasKey;

    @Attribute(required = false)
    public String pcbno;

}
