// Stand-in for the host platform (kd.bos): a basedata (reference) field.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.stub.Values;

/**
 * A reference to a record of the base entity. It takes a record, or its id (an empty id, "" or
 * null clears it). An item-class field names a sibling field (typeField) that holds the entity
 * number of the reference.
 */
public class BasedataProp extends DynamicProperty {
    private static final long serialVersionUID = 1L;
    private String baseEntityId;
    private String typeField;

    public BasedataProp(String name, String baseEntityId) {
        super(name, "basedata");
        this.baseEntityId = baseEntityId;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    /** The referenced entity's type, which follows from the base entity here; no effect. */
    public void setComplexType(DynamicObjectType complexType) {
    }

    /** Stand-in only: the sibling field naming the referenced entity (item-class fields), or null. */
    public String getTypeField() {
        return typeField;
    }

    public void setTypeField(String typeField) {
        this.typeField = typeField;
    }

    /** Stand-in only: the entity the field of this record refers to. */
    public String getRefEntity(DynamicObject owner) {
        if (typeField != null) {
            String t = owner.getString(typeField);
            if (t != null && !t.isEmpty()) {
                return t;
            }
        }
        return baseEntityId;
    }

    @Override
    public Object toStored(Object v) {
        if (v instanceof DynamicObject) {
            return v;
        }
        return Values.isEmptyId(v) ? null : Values.normId(v);
    }
}
