// Stand-in for the host platform (kd.bos): an item-class type field (names the entity of an item-class field).
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.MainEntityType;

/** A combo whose value is an entity number; the item-class field refers to that entity. */
public class ItemClassTypeProp extends ComboProp {
    private static final long serialVersionUID = 1L;
    private MainEntityType itemType;
    private List<String> baseEntityIds = new ArrayList<>();

    public ItemClassTypeProp(String name) {
        super(name);
    }

    public MainEntityType getItemType() {
        return itemType;
    }

    public void setItemType(MainEntityType itemType) {
        this.itemType = itemType;
    }

    public List<String> getBaseEntityIds() {
        return baseEntityIds;
    }

    public void setBaseEntityIds(List<String> baseEntityIds) {
        this.baseEntityIds = baseEntityIds;
    }
}
