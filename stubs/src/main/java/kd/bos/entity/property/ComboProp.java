// Stand-in for the host platform (kd.bos): a combo (drop-down) field.
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ValueMapItem;

/** A text field with a list of items (value and name). */
public class ComboProp extends DynamicProperty {
    private static final long serialVersionUID = 1L;
    private final List<ValueMapItem> comboItems = new ArrayList<>();

    public ComboProp(String name) {
        super(name, "combo");
    }

    public List<ValueMapItem> getComboItems() {
        return comboItems;
    }
}
