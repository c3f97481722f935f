package info;

import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "RDService", strict = false)
public class RdServiceInfo {

    @Attribute(required = false)
    public String info;

    @Attribute(required = false)
    public String status;

    /**
     * Interface elements repeat directly under RDService. With none, the list is null, not empty.
     */
    @ElementList(entry = "Interface", inline = true, required = false)
    public List<RdInterface> Interface;

}
