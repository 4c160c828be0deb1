// Stand-in for the host platform (kd.bos): a list of records (entry rows, multi-basedata rows, query rows).
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** Rows of one type. */
public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private static final long serialVersionUID = 1L;
    private DynamicObjectType type;

    public DynamicObjectCollection() {
    }

    public DynamicObjectCollection(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    /** Adds a new empty row (with "seq" = its position when the type has one) and returns it. */
    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(type);
        if (type.getProperty("seq") != null) {
            row.set("seq", size() + 1);
        }
        add(row);
        return row;
    }
}
