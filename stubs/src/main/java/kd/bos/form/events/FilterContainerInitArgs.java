// Stand-in for the host platform (kd.bos): a list's filter panel being set up.
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.filter.FilterColumn;

/** The common (quick) and scheme filter columns, live lists. */
public class FilterContainerInitArgs extends EventObject {

    private static final long serialVersionUID = 1L;

    private final List<FilterColumn> commonFilterColumns = new ArrayList<>();
    private final List<FilterColumn> schemeFilterColumns = new ArrayList<>();

    public FilterContainerInitArgs(Object source) {
        super(source);
    }

    public List<FilterColumn> getCommonFilterColumns() {
        return commonFilterColumns;
    }

    public List<FilterColumn> getSchemeFilterColumns() {
        return schemeFilterColumns;
    }

    /** The common column for this field, else the scheme column, else null. */
    public FilterColumn getFilterColumn(String fieldName) {
        FilterColumn column = find(commonFilterColumns, fieldName);
        return column != null ? column : find(schemeFilterColumns, fieldName);
    }

    private static FilterColumn find(List<FilterColumn> columns, String fieldName) {
        for (FilterColumn column : columns) {
            if (column.getFieldName() != null && column.getFieldName().equalsIgnoreCase(fieldName)) {
                return column;
            }
        }
        return null;
    }
}
