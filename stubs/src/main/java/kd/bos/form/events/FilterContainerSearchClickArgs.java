// Stand-in for the host platform (kd.bos): the search click of a list's filter panel.
package kd.bos.form.events;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

/**
 * The common filter being applied: "FieldName" lists the field names and "Value" the chosen values,
 * or null when no common filter is set.
 */
public class FilterContainerSearchClickArgs extends EventObject {

    private static final long serialVersionUID = 1L;

    private final Map<String, List<Object>> currentCommonFilter;

    public FilterContainerSearchClickArgs(Object source, Map<String, List<Object>> currentCommonFilter) {
        super(source);
        this.currentCommonFilter = currentCommonFilter;
    }

    public Map<String, List<Object>> getCurrentCommonFilter() {
        return currentCommonFilter;
    }
}
