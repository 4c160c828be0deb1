// Stand-in for the host platform (kd.bos): a column of a list's filter panel.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.ComboItem;

/** A filter column on a field of the list: its default value and, for combos, its items. */
public class FilterColumn {

    private final String fieldName;
    private String defaultValue;
    private final List<ComboItem> comboItems = new ArrayList<>();

    public FilterColumn(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public List<ComboItem> getComboItems() {
        return comboItems;
    }

    public void setComboItems(List<ComboItem> items) {
        comboItems.clear();
        comboItems.addAll(items);
    }
}
