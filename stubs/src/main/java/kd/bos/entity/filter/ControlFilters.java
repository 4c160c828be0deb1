// Stand-in for the host platform (kd.bos): the values chosen in a list's filter panel.
package kd.bos.entity.filter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The values chosen per filter field (e.g. "analysis_system.id"). */
public class ControlFilters {

    private final Map<String, List<Object>> filters = new HashMap<>();

    /** The values chosen for the field, or null when none. */
    public List<Object> getFilter(String fieldName) {
        return filters.get(fieldName);
    }

    public void setFilter(String fieldName, List<Object> values) {
        filters.put(fieldName, values);
    }
}
