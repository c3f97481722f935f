package info;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import request.Param;

@Root(name = "additional_info", strict = false)
public class AddInfo {

    /**
     * Param elements sit directly under additional_info. With none, the list stays null.
     */
    @ElementList(entry = "Param", inline = true, required = false)
    public List<Param> params;

}
