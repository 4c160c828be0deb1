// Stand-in for the host platform (kd.bos): a condition built in the filter (expression) editor.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * Read back from the editor's JSON: {@code filter} is the condition's text, {@code rows} its rows
 * (a field of the filtered entity, an ORM compare operator, a value; "in" and "not in" take values
 * separated by ","), all of which must hold.
 */
public class FilterCondition {

    private String filter;
    private List<Row> rows = new ArrayList<>();

    public String getFilter() {
        return filter;
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }

    public List<Row> getRows() {
        return rows;
    }

    public void setRows(List<Row> rows) {
        this.rows = rows;
    }

    /** The host's conversion of the condition into an ORM filter; null when it has no rows. */
    public QFilter toQFilter() {
        QFilter result = null;
        for (Row row : rows) {
            Object value = row.compare.trim().toLowerCase().endsWith("in") ? Arrays.asList(row.value.split(",")) : row.value;
            QFilter f = new QFilter(row.field, row.compare, value);
            result = result == null ? f : result.and(f);
        }
        return result;
    }

    /** One row of the condition. */
    public static class Row {
        private String field;
        private String compare;
        private String value;

        public String getField() {
            return field;
        }

        public void setField(String field) {
            this.field = field;
        }

        public String getCompare() {
            return compare;
        }

        public void setCompare(String compare) {
            this.compare = compare;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }
}
