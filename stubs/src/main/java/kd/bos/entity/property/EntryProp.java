// Stand-in for the host platform (kd.bos): an entry (child rows) field.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/** Child rows of a row type that has "id", "seq" and the entry's fields. */
public class EntryProp extends DynamicProperty {
    private static final long serialVersionUID = 1L;
    private final DynamicObjectType itemType;

    public EntryProp(String name, DynamicObjectType itemType) {
        super(name, "entry");
        this.itemType = itemType;
    }

    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return itemType;
    }

    @Override
    public Object toStored(Object v) {
        DynamicObjectCollection rows = new DynamicObjectCollection(itemType);
        if (v instanceof DynamicObjectCollection) {
            rows.addAll((DynamicObjectCollection) v);
        }
        return rows;
    }
}
