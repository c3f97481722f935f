package request;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

import auth.Demo;

/**
 * The PID options a client app sends. Reading fails without an Opts element; ver, Demo and
 * CustOpts may be absent.
 */
@Root(name = "PidOptions", strict = false)
public class PidRequest {

    /**
     * strict = false lets unknown elements and attributes pass without error.
     */
    @Attribute(required = false)
    public String ver;

    @Element(name = "Opts")
    public PidOpts Opts;

    @Element(name = "Demo", required = false)
    public Demo demo;

    /**
     * The field shares its type's name.
     */
    @Element(name = "CustOpts", required = false)
    public CustOpts CustOpts;

}
