package request;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "CustOpts", strict = false)
public class CustOpts {

    /**
     * Param elements sit directly under CustOpts. With none, the list stays null.
     */
    @ElementList(entry = "Param", inline = true, required = false)
    public List<Param> params;

}
