// Stand-in for the host platform (kd.bos): the property list of a data entity type.
package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/** The properties of a type, in declaration order; names match case-insensitively. */
public class DataEntityPropertyCollection extends ArrayList<DynamicProperty> {
    private static final long serialVersionUID = 1L;

    /** The property of that name, or null. */
    public DynamicProperty get(String name) {
        for (DynamicProperty p : this) {
            if (p.getName().equalsIgnoreCase(name)) {
                return p;
            }
        }
        return null;
    }

    public boolean containsKey(String name) {
        return get(name) != null;
    }
}
