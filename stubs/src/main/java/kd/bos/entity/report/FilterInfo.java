// Stand-in for the host platform (kd.bos): the filter values of a report query.
package kd.bos.entity.report;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class FilterInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<FilterItemInfo> filterItems = new ArrayList<>();

    /** The items, a live list. */
    public List<FilterItemInfo> getFilterItems() {
        return filterItems;
    }

    /** The item of this property, or null. */
    public FilterItemInfo getFilterItem(String propName) {
        for (FilterItemInfo item : filterItems) {
            if (item.getPropName().equalsIgnoreCase(propName)) {
                return item;
            }
        }
        return null;
    }

    /** Adds a filter value; the compare type is not kept here. */
    public void addFilterItem(String propName, Object value, String compareType) {
        filterItems.add(new FilterItemInfo(propName, value));
    }
}
