// Stand-in for the host platform (kd.bos): an item-class type field (names the entity of an item-class field).
package kd.bos.entity.property;

import java.util.List;

import kd.bos.entity.MainEntityType;

/** A combo whose value is an entity number; the item-class field refers to that entity. */
public class ItemClassTypeProp extends ComboProp {
    private static final long serialVersionUID = 1L;

    public ItemClassTypeProp(String name) {
        super(name);
    }

    /** The combo's items name the entities; no effect here. */
    public void setItemType(MainEntityType itemType) {
    }

    /** The combo's items name the entities; no effect here. */
    public void setBaseEntityIds(List<String> baseEntityIds) {
    }
}
