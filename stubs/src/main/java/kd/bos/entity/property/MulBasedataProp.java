// Stand-in for the host platform (kd.bos): a multi-basedata field.
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * Rows of a row type with "id" (index 0) and "fbasedataid" (index 1, the referenced record;
 * "fbasedataid_id" is its id). It takes rows, records, ids, an array or collection of them, or
 * null (no rows).
 */
public class MulBasedataProp extends DynamicProperty {
    private static final long serialVersionUID = 1L;
    private String baseEntityId;
    private final DynamicObjectType itemType;

    public MulBasedataProp(String name, String baseEntityId) {
        super(name, "mulbasedata");
        this.baseEntityId = baseEntityId;
        itemType = new DynamicObjectType(name);
        itemType.addProperty(new DynamicProperty("id", "long"));
        itemType.addProperty(new BasedataProp("fbasedataid", baseEntityId));
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    /** Sets the entity of the field and of its rows' "fbasedataid". */
    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
        ((BasedataProp) getRefBaseProp()).setBaseEntityId(baseEntityId);
    }

    /** The "fbasedataid" property of the rows. */
    public DynamicProperty getRefBaseProp() {
        return itemType.getProperty("fbasedataid");
    }

    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return itemType;
    }

    @Override
    public Object toStored(Object v) {
        DynamicObjectCollection rows = new DynamicObjectCollection(itemType);
        List<Object> items = new ArrayList<>();
        if (v instanceof Object[]) {
            items.addAll(Arrays.asList((Object[]) v));
        } else if (v instanceof Collection) {
            items.addAll((Collection<?>) v);
        } else if (v != null && !"".equals(v)) {
            items.add(v);
        }
        for (Object item : items) {
            if (item instanceof DynamicObject && ((DynamicObject) item).getDataEntityType().getProperty("fbasedataid") != null) {
                rows.add((DynamicObject) item);
            } else if (item != null) {
                rows.addNew().set("fbasedataid", item);
            }
        }
        return rows;
    }
}
