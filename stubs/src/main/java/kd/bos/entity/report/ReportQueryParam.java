// Stand-in for the host platform (kd.bos): a report query (its filter values and the plug-ins' own parameters).
package kd.bos.entity.report;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public class ReportQueryParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private final FilterInfo filter = new FilterInfo();
    private final Map<String, Object> customParam = new LinkedHashMap<>();

    public FilterInfo getFilter() {
        return filter;
    }

    /** Parameters a report plug-in adds to the query, a live map. */
    public Map<String, Object> getCustomParam() {
        return customParam;
    }
}
