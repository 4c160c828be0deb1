// Stand-in for the host platform (kd.bos): the editor of an item-class type field (the entity choice).
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

/** A combo of entity choices. */
public class ItemClassTypeEdit extends FieldEdit {

    private final List<ComboItem> comboItems = new ArrayList<>();

    public List<ComboItem> getComboItems() {
        return comboItems;
    }

    public void setComboItems(List<ComboItem> items) {
        comboItems.clear();
        comboItems.addAll(items);
    }
}
