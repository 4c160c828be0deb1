// Stand-in for the host platform (kd.bos): a list filter column's filter being set up.
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.orm.query.QFilter;

/** The custom filters limit the values the column offers. */
public class SetFilterEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final String fieldName;
    private final List<QFilter> customQFilters = new ArrayList<>();

    public SetFilterEvent(Object source, String fieldName) {
        super(source);
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void addCustomQFilter(QFilter filter) {
        customQFilters.add(filter);
    }

    public List<QFilter> getCustomQFilters() {
        return customQFilters;
    }
}
