// Stand-in for the host platform (kd.bos): the type of a data entity (its name and properties).
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

/** A record type: an entity number, an entry key or a query row type. */
public class DynamicObjectType implements Serializable {
    private static final long serialVersionUID = 1L;
    private String name;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    /** The property of that name (case-insensitive), or null. */
    public DynamicProperty getProperty(String name) {
        return properties.get(name);
    }

    /** Stand-in only: adds a property, replacing one of the same name. */
    public void addProperty(DynamicProperty p) {
        DynamicProperty old = properties.get(p.getName());
        if (old != null) {
            properties.set(properties.indexOf(old), p);
        } else {
            properties.add(p);
        }
    }
}
